/*
 * Request parameters for the tariff wizard data. Each setter returns this, so calls chain, e.g.
 * new ContractTariffMasterDataParam().setContractId(5).setContractTariffId(0).
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;

/**
 * Запрос данных мастера тарифа: договор, режим, фильтр планов и тариф договора (0 - новый).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class ContractTariffMasterDataParam {

    /**
     * Field access makes JAXB read and write these fields directly. This matters because the
     * setters return this instead of void, so they are not bean setters.
     */
    private int contractId;
    /**
     * Null until set; nothing here supplies a default mode.
     */
    private ContractTariffMasterDataMode mode;
    private String filterKey;
    private int contractTariffId;

    public int getContractId() {
        return contractId;
    }

    public ContractTariffMasterDataParam setContractId( int contractId ) {
        this.contractId = contractId;
        return this;
    }

    public ContractTariffMasterDataMode getMode() {
        return mode;
    }

    public ContractTariffMasterDataParam setMode( ContractTariffMasterDataMode mode ) {
        this.mode = mode;
        return this;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public ContractTariffMasterDataParam setFilterKey( String filterKey ) {
        this.filterKey = filterKey;
        return this;
    }

    public int getContractTariffId() {
        return contractTariffId;
    }

    public ContractTariffMasterDataParam setContractTariffId( int contractTariffId ) {
        this.contractTariffId = contractTariffId;
        return this;
    }
}
