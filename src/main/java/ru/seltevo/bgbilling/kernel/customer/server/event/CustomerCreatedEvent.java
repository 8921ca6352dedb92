/*
 * Immutable value holding the code of a newly created customer and the user who created it. Both
 * are set only in the constructor.
 */
package ru.seltevo.bgbilling.kernel.customer.server.event;

/**
 * Клиент создан пользователем userId.
 */
public class CustomerCreatedEvent {

    private final int customerId;
    private final int userId;

    public CustomerCreatedEvent( int customerId, int userId ) {
        this.customerId = customerId;
        this.userId = userId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getUserId() {
        return userId;
    }
}
