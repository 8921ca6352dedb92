/*
 * Ties the shared balance-item persistence to the contract_payment table. All insert, update,
 * delete and sum logic lives in BalanceItemDao.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;

/**
 * Платежи договоров (contract_payment).
 */
public class PaymentDao extends BalanceItemDao<Payment> {

    public PaymentDao( Connection con ) {
        super( con, "contract_payment" );
    }
}
