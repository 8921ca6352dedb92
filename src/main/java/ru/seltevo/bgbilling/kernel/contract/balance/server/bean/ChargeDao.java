/*
 * Ties the shared balance-item persistence to the contract_charge table. All insert, update,
 * delete and sum logic lives in BalanceItemDao.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;

/**
 * Начисления договоров (contract_charge).
 */
public class ChargeDao extends BalanceItemDao<Charge> {

    public ChargeDao( Connection con ) {
        super( con, "contract_charge" );
    }
}
