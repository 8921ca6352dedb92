/*
 * Immutable value holding the code of a deleted customer and the user who deleted it. Both are set
 * only in the constructor.
 */
package ru.seltevo.bgbilling.kernel.customer.server.event;

/**
 * Клиент удалён пользователем userId.
 */
public class CustomerDeletedEvent {

    private final int customerId;
    private final int userId;

    public CustomerDeletedEvent( int customerId, int userId ) {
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
