package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Экземпляр модуля: код, название и имя модуля.
 */
public class BGModule
    extends IdTitle {

    private String name;

    public BGModule() {
    }

    public BGModule( int id, String title ) {
        super( id, title );
    }

    /**
     * Имя модуля (ipn, ...).
     */
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }
}
