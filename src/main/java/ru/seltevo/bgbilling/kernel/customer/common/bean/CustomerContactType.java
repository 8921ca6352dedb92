package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Вид контактов клиента: список [{value, name}] по указателю JSON key.
 */
public enum CustomerContactType {
    EMAIL( "/customer/contact/email", "E-mail" ),
    MOBILE( "/customer/contact/mobile", "Мобильный телефон" ),
    PHONE( "/customer/contact/phone", "Стационарный телефон" );

    /**
     * JSON pointer to this kind's contact list inside the customer document. Description is the
     * title shown for it.
     */
    public final String key;
    public final String description;

    CustomerContactType( String key, String description ) {
        this.key = key;
        this.description = description;
    }
}
