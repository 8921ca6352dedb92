package ru.seltevo.bgbilling.kernel.table.common.bean;

/**
 * Значение строки таблицы: имя столбца (свойства) и значение строкой.
 */
public class BGUTableRowValue {

    private String name;
    private String value;

    public BGUTableRowValue() {
    }

    public BGUTableRowValue( String name, String value ) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }
}
