/*
 * Holds one contract as seen from a customer: the contract id and number, the customer account
 * chosen for it, and the period of the link, all filled through setters. contractTitle and period
 * start as null and must be checked before use, while the id and the account start at 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import ru.seltevo.common.model.PeriodWithTime;

/**
 * Договор клиента: договор, период привязки и лицевой счёт клиента у договора.
 */
public class CustomerContract {

    private int contractId;
    private String contractTitle;
    private long customerAccount;
    private PeriodWithTime period;

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle ) {
        this.contractTitle = contractTitle;
    }

    public long getCustomerAccount() {
        return customerAccount;
    }

    public void setCustomerAccount( long customerAccount ) {
        this.customerAccount = customerAccount;
    }

    public PeriodWithTime getPeriod() {
        return period;
    }

    public void setPeriod( PeriodWithTime period ) {
        this.period = period;
    }
}
