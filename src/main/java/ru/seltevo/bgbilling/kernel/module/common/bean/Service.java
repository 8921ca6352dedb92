/*
 * Bean with only the id and title of IdTitle, built empty or from both values.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Услуга биллинга: код и название.
 */
public class Service
    extends IdTitle {

    public Service() {
    }

    public Service( int id, String title ) {
        super( id, title );
    }
}
