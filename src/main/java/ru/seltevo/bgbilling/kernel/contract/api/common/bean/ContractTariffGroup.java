/*
 * Pairs a contract id with that contract's default tariff group id. Both start at 0 and are set
 * through plain setters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Группа тарифов договора по умолчанию.
 */
public class ContractTariffGroup {

    private int contractId;
    private int tariffGroupId;

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId ) {
        this.tariffGroupId = tariffGroupId;
    }
}
