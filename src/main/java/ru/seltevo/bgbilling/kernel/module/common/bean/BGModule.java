package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Экземпляр модуля: код, название модуля (ipn, phone...) и заголовок экземпляра.
 */
public class BGModule
    extends IdTitle {

    /**
     * The module name is the same for every instance of that module; the title tells the instances
     * apart.
     */
    private String name;

    public BGModule() {
    }

    public BGModule( int id, String name, String title ) {
        super( id, title );
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }
}
