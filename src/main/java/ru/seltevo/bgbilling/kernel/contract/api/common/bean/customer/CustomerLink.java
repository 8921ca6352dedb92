/*
 * Describes one link between a contract and a customer, filled either through setters or through
 * the nested Builder. The builder fills only the contract, the customer and the period. A built
 * link therefore keeps id 0 and customerAccount 0 until they are set directly on it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer;

import ru.seltevo.common.model.PeriodWithTime;

/**
 * Привязка договора к клиенту на период (конец null - без конца) с лицевым счётом клиента,
 * текущим у договора (0 - не выбран).
 */
public class CustomerLink {

    private int id;
    private int contractId;
    private int customerId;
    private long customerAccount;
    private PeriodWithTime period;

    /**
     * Each call returns a new builder that holds its own new link, so two builders never share an
     * instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId( int customerId ) {
        this.customerId = customerId;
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

    public static class Builder {

        /**
         * The link is created together with the builder, and each with-style setter writes
         * straight into it.
         */
        private final CustomerLink link = new CustomerLink();

        public Builder setContractId( int contractId ) {
            link.setContractId( contractId );
            return this;
        }

        public Builder setCustomerId( int customerId ) {
            link.setCustomerId( customerId );
            return this;
        }

        public Builder setPeriod( PeriodWithTime period ) {
            link.setPeriod( period );
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setter calls on the same builder
         * after build() still change the link already returned.
         */
        public CustomerLink build() {
            return link;
        }
    }
}
