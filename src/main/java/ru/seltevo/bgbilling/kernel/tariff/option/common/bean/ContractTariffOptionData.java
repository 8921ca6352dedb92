/*
 * Input of TariffOptionService.contractTariffOptionActivate: the contract, option and activation
 * mode by id, an optional explicit period and a comment for the activation.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import ru.seltevo.common.model.Period;

/**
 * Запрос активации опции договору в режиме modeId; period null - период по правилу режима.
 */
public class ContractTariffOptionData {

    /**
     * Ids are plain ints, so an unset field reads as 0, not null; period and comment are the only
     * fields that can be null.
     */
    private int contractId;
    private int optionId;
    private int modeId;
    private Period period;
    private String comment;

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId( int optionId ) {
        this.optionId = optionId;
    }

    public int getModeId() {
        return modeId;
    }

    public void setModeId( int modeId ) {
        this.modeId = modeId;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod( Period period ) {
        this.period = period;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }
}
