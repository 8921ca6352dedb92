/*
 * Carries a contract's autopayment mode as the server returns it; the no-argument constructor
 * gives the OFF state that ContractAutopaymentDao returns when the contract has no mode row.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.model.PeriodWithTime;

/**
 * Текущий режим автоплатежа договора: режим, его параметры (строки "ключ=значение") и время
 * включения (period.dateFrom).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Autopayment {

    /**
     * Defaults used when there is no mode row: OFF with empty data and a null period.
     */
    private AutopaymentMode mode = AutopaymentMode.OFF;
    private String modeData = "";
    private PeriodWithTime period;

    public Autopayment() {
    }

    public Autopayment( AutopaymentMode mode, String modeData, PeriodWithTime period ) {
        this.mode = mode;
        this.modeData = modeData;
        this.period = period;
    }

    public AutopaymentMode getMode() {
        return mode;
    }

    public String getModeData() {
        return modeData;
    }

    public PeriodWithTime getPeriod() {
        return period;
    }
}
