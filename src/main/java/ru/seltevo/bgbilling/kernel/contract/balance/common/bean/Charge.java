/*
 * Contract charge: a BalanceItem that is built through the shared generic Builder.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Начисление (расход) по договору.
 */
public class Charge extends BalanceItem {

    public static Builder<Charge> builder() {
        return new Builder<>( new Charge() );
    }
}
