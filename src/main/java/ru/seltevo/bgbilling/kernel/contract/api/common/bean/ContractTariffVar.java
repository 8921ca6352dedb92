/*
 * One tariff variable of a contract tariff, pairing the plan's title and default with the
 * contract's own value.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Тарифная переменная тарифа договора: название и значение по умолчанию из плана, значение
 * договора (null - не задано).
 */
public class ContractTariffVar {

    private int contractTariffId;
    private int tariffVarId;
    private String title = "";
    private String defaultValue = "";
    /**
     * Unlike title and defaultValue, which start as "", this field stays null until set. So null
     * and "" differ: null means the contract has no value, while "" is a value that was set to
     * empty.
     */
    private String value;

    public int getContractTariffId() {
        return contractTariffId;
    }

    public void setContractTariffId( int contractTariffId ) {
        this.contractTariffId = contractTariffId;
    }

    public int getTariffVarId() {
        return tariffVarId;
    }

    public void setTariffVarId( int tariffVarId ) {
        this.tariffVarId = tariffVarId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue( String defaultValue ) {
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }
}
