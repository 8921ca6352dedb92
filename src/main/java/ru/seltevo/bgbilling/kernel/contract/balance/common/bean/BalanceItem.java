/*
 * Holds the fields shared by a contract's balance operations, with a generic builder that
 * subclasses return from their own factories, as Payment.builder() does for the payment written in
 * ContractAutopaymentServiceImpl.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Операция баланса договора за день: платёж или начисление определённого типа.
 */
public abstract class BalanceItem {

    private int id;
    private int contractId;
    private int typeId;
    private int userId;
    private Date date;
    /**
     * A sum and comment that are never set stay zero and empty instead of null.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    private String comment = "";

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getContractId() {
        return contractId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getUserId() {
        return userId;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The setters cast to BalanceItem because private fields cannot be reached through the type
     * variable T, while the nested class can reach them through BalanceItem.
     */
    public static class Builder<T extends BalanceItem> {

        private final T item;

        /**
         * Package-private, so builders are only created in this package, such as by a subclass
         * factory.
         */
        Builder( T item ) {
            this.item = item;
        }

        public Builder<T> setContractId( int contractId ) {
            ((BalanceItem)item).contractId = contractId;
            return this;
        }

        public Builder<T> setTypeId( int typeId ) {
            ((BalanceItem)item).typeId = typeId;
            return this;
        }

        public Builder<T> setUserId( int userId ) {
            ((BalanceItem)item).userId = userId;
            return this;
        }

        public Builder<T> setDate( Date date ) {
            ((BalanceItem)item).date = date;
            return this;
        }

        public Builder<T> setSum( BigDecimal sum ) {
            ((BalanceItem)item).sum = sum;
            return this;
        }

        public Builder<T> setComment( String comment ) {
            ((BalanceItem)item).comment = comment == null ? "" : comment;
            return this;
        }

        /**
         * Returns the same instance it wrote to, not a copy, so setters called after build still
         * change the built item.
         */
        public T build() {
            return item;
        }
    }
}
