package ru.seltevo.bgbilling.common.model;

import java.util.Objects;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Пара "ключ - значение"; в списках показывается значение.
 */
public class KeyValue
    implements GuiTitlable {

    /** Элемент "не выбрано": пустой ключ. */
    public static final KeyValue NO_SELECT = new KeyValue( "", "=== не выбрано ===" );

    private String key;
    private String value;

    public KeyValue() {
    }

    public KeyValue( String key, String value ) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    @Override
    @XmlTransient
    public String getGuiTitle() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof KeyValue other && Objects.equals( key, other.key ) && Objects.equals( value, other.value );
    }

    @Override
    public int hashCode() {
        return Objects.hash( key, value );
    }

    @Override
    public String toString() {
        return getGuiTitle();
    }
}
