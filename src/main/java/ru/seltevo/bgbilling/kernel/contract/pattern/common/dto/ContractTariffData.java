/*
 * Tariff plan offered to a contract made from a pattern: an IdTitle plus the id of the tariff
 * group it came from, with a fluent Builder.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план, который можно выбрать договору по шаблону, и группа тарифов, из которой он взят.
 */
public class ContractTariffData
    extends IdTitle {

    /**
     * Stays 0 unless set.
     */
    private int tariffGroupId;

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId ) {
        this.tariffGroupId = tariffGroupId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter writes into the one object made with the builder, and build returns that object
     * itself.
     */
    public static class Builder {

        private final ContractTariffData data = new ContractTariffData();

        public Builder setId( int id ) {
            data.setId( id );
            return this;
        }

        public Builder setTitle( String title ) {
            data.setTitle( title );
            return this;
        }

        public Builder setTariffGroupId( int tariffGroupId ) {
            data.setTariffGroupId( tariffGroupId );
            return this;
        }

        public ContractTariffData build() {
            return data;
        }
    }
}
