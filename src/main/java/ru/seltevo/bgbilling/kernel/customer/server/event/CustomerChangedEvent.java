/*
 * Immutable record of one customer data change. It carries the customer, the acting user, the JSON
 * pointer of the field and its new value, all fixed at construction.
 */
package ru.seltevo.bgbilling.kernel.customer.server.event;

/**
 * Данные клиента изменены: поле key (указатель JSON) получило значение value.
 */
public class CustomerChangedEvent {

    private final int customerId;
    private final int userId;
    /**
     * JSON pointer of the changed field, in the same form as CustomerContactType.key.
     */
    private final String key;
    private final String value;

    public CustomerChangedEvent( int customerId, int userId, String key, String value ) {
        this.customerId = customerId;
        this.userId = userId;
        this.key = key;
        this.value = value;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getUserId() {
        return userId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
