/*
 * Links a contract to a tariff plan for a period, together with a group, position and comment. The
 * getters and setters do no checks.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.Period;

/**
 * Тариф договора: тарифный план на период, группа тарифов (-1 - по умолчанию, 0 - не
 * установлена), позиция и комментарий.
 */
public class ContractTariff {

    private int id;
    private int contractId;
    private int tariffPlanId;
    /**
     * A new tariff starts at 0 here, which the class comment reads as no group set, not the
     * default group of -1.
     */
    private int tariffGroupId;
    private int position;
    /**
     * Each tariff gets its own new Period, so instances never share one by default. setPeriod
     * replaces it with whatever is passed, null included.
     */
    private Period period = new Period();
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

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public int getTariffPlanId() {
        return tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId ) {
        this.tariffPlanId = tariffPlanId;
    }

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId ) {
        this.tariffGroupId = tariffGroupId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int position ) {
        this.position = position;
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
