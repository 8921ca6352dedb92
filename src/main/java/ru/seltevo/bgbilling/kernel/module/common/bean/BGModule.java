package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Экземпляр модуля: код и название.
 */
public class BGModule
    extends IdTitle {

    public BGModule() {
    }

    public BGModule( int id, String title ) {
        super( id, title );
    }
}
