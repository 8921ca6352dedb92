/*
 * One row of the autopayment permission history, as the DAO search builds it.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.model.PeriodWithTime;

/**
 * Период, в который автоплатеж договора был разрешён, и пользователи, разрешившие и запретившие
 * его.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class ContractAutopayment {

    /**
     * Id of the contract_autopayment row.
     */
    private int id;
    /**
     * The end date is null while the period is still open, that is, while autopayment is enabled.
     */
    private PeriodWithTime period;
    /**
     * The DAO fills both names with an empty string when no user is recorded or the user row is
     * missing.
     */
    private String userFromName;
    private String userToName;

    public ContractAutopayment() {
    }

    public ContractAutopayment( int id, PeriodWithTime period, String userFromName, String userToName ) {
        this.id = id;
        this.period = period;
        this.userFromName = userFromName;
        this.userToName = userToName;
    }

    public int getId() {
        return id;
    }

    public PeriodWithTime getPeriod() {
        return period;
    }

    public String getUserFromName() {
        return userFromName;
    }

    public String getUserToName() {
        return userToName;
    }
}
