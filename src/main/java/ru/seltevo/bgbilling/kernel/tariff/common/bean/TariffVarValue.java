/*
 * Bean for the value of a tariff variable over a period, bound by field access. setTariffVarId and
 * setPeriod return this so a value can be built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.model.Period;

/**
 * Значение тарифной переменной на период (null - из родительского тарифа).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class TariffVarValue {

    private int id;
    private int tariffVarId;
    private Period period;
    /**
     * Starts as null, so a value that is never set counts as taken from the parent tariff.
     */
    private String value;

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getTariffVarId() {
        return tariffVarId;
    }

    /**
     * Returns this so calls can be chained with setPeriod.
     */
    public TariffVarValue setTariffVarId( int tariffVarId ) {
        this.tariffVarId = tariffVarId;
        return this;
    }

    public Period getPeriod() {
        return period;
    }

    public TariffVarValue setPeriod( Period period ) {
        this.period = period;
        return this;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }
}
