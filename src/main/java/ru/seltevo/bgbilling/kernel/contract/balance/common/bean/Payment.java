/*
 * Contract payment: a BalanceItem that is built through the shared generic Builder.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Платёж по договору.
 */
public class Payment extends BalanceItem {

    public static Builder<Payment> builder() {
        return new Builder<>( new Payment() );
    }
}
