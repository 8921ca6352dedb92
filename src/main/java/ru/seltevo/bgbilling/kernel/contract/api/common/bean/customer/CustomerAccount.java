/*
 * Pairs a customer account number with a count of contracts. The bean is built either empty, with
 * both fields at 0 and filled through setters, or in one step through the two-argument
 * constructor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

/**
 * Лицевой счёт клиента и число договоров, у которых он сейчас текущий.
 */
public class CustomerAccount {

    private long account;
    private int contractCount;

    public CustomerAccount() {
    }

    public CustomerAccount( long account, int contractCount ) {
        this.account = account;
        this.contractCount = contractCount;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount( long account ) {
        this.account = account;
    }

    public int getContractCount() {
        return contractCount;
    }

    public void setContractCount( int contractCount ) {
        this.contractCount = contractCount;
    }
}
