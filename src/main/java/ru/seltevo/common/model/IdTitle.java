package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Код и название; основа справочных объектов.
 */
public class IdTitle
    extends Id
    implements GuiTitlable {

    /** Элемент "не выбрано" с кодом 0. */
    public static final IdTitle NO_SELECT = new IdTitle( 0, "=== не выбрано ===" );

    private String title;

    public IdTitle() {
    }

    public IdTitle( int id, String title ) {
        setId( id );
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * XmlTransient keeps guiTitle out of XML binding, since it repeats title.
     */
    @Override
    @XmlTransient
    public String getGuiTitle() {
        return title;
    }

    /**
     * Копия в виде простого IdTitle (без полей наследника).
     */
    public IdTitle toIdTitle() {
        // Because equality is by code, the copy still equals the original.
        return new IdTitle( getId(), getTitle() );
    }

    @Override
    public String toString() {
        // A null title renders as an empty string, never as "null".
        return title == null ? "" : title;
    }
}
