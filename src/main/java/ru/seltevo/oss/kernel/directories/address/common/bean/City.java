/*
 * Adds no fields to IdTitle; equality is by code, as inherited from Id.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Город справочника адресов.
 */
public class City
    extends IdTitle {

    public City() {
    }

    public City( int id, String title ) {
        super( id, title );
    }
}
