/*
 * Bean for an installed module or plugin. It keeps the id and title in IdTitle and adds a name and
 * a type string.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Установленный модуль или плагин: код, название (компонент прав), заголовок и тип
 * ("module" или "plugin").
 */
public class BGInstalledModule
    extends IdTitle {

    /**
     * These are the expected values of type; setType and the constructor accept any string without
     * checking.
     */
    public static final String TYPE_MODULE = "module";
    public static final String TYPE_PLUGIN = "plugin";

    private String name;
    private String type;

    public BGInstalledModule() {
    }

    public BGInstalledModule( int id, String name, String title, String type ) {
        super( id, title );
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }
}
