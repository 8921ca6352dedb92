/*
 * Holds one customer property as four strings: the key, the type and the title of its setup entry,
 * plus the customer's value. All four start as null and no setter checks its input, so a property
 * the customer has no value for keeps value null.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Свойство клиента из настройки сервера customer.properties.*: ключ, тип, название и значение у
 * клиента.
 */
public class CustomerPropertyParam {

    private String key;
    private String type;
    private String title;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }
}
