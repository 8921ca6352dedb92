/*
 * Holds one contract's status for a period as a value that has only getters. It is assembled with
 * builder(), the chained setters and build(), and the builder writes straight into a single
 * ContractStatus instance.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import java.util.Date;

/**
 * Статус договора (код статуса), действующий с даты dateFrom по dateTo (null - бессрочно).
 */
public class ContractStatus {

    private int contractId;
    private int status;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Starts as empty text, and the builder turns null into empty text, so objects built here
     * never return a null comment.
     */
    private String comment = "";

    public static Builder builder() {
        return new Builder();
    }

    public int getContractId() {
        return contractId;
    }

    public int getStatus() {
        return status;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public String getComment() {
        return comment;
    }

    public static class Builder {

        /**
         * The builder fills this one instance in place and build hands it out without copying.
         * Setters called after build therefore change the returned object, and repeated build
         * calls return the same object.
         */
        private final ContractStatus status = new ContractStatus();

        public Builder setContractId( int contractId ) {
            status.contractId = contractId;
            return this;
        }

        public Builder setStatus( int value ) {
            status.status = value;
            return this;
        }

        public Builder setDateFrom( Date dateFrom ) {
            status.dateFrom = dateFrom;
            return this;
        }

        public Builder setDateTo( Date dateTo ) {
            status.dateTo = dateTo;
            return this;
        }

        public Builder setComment( String comment ) {
            status.comment = comment == null ? "" : comment;
            return this;
        }

        public ContractStatus build() {
            return status;
        }
    }
}
