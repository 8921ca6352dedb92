/*
 * Carries one activation of a tariff option on a contract. ContractTariffOptionDao.list fills
 * every field from a contract_tariff_option row plus the joined option title, and
 * ContractTariffOptionDao.insert writes everything except the title, id and deactivation time
 * back.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Тарифная опция, активированная договору: период действия (timeTo null - бессрочно), время
 * деактивации (null - не деактивирована), стоимость активации и комментарий активации.
 */
public class ContractTariffOption {

    private int id;
    private int optionId;
    private String optionTitle;
    /**
     * Stored as the row's comment column; insert writes an empty string when it is null.
     */
    private String optionComment;
    private int modeId;
    private Date timeFrom;
    /**
     * End of the activation. setEnd fills it on deactivation, and activeOptionIds counts a row
     * with null here as active at any time from timeFrom on.
     */
    private Date timeTo;
    private Date deactivatedTime;
    /**
     * Starts at zero for objects built in code; list replaces it with the stored column value.
     */
    private BigDecimal summa = BigDecimal.ZERO;

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId( int optionId ) {
        this.optionId = optionId;
    }

    public String getOptionTitle() {
        return optionTitle;
    }

    public void setOptionTitle( String optionTitle ) {
        this.optionTitle = optionTitle;
    }

    public String getOptionComment() {
        return optionComment;
    }

    public void setOptionComment( String optionComment ) {
        this.optionComment = optionComment;
    }

    public int getModeId() {
        return modeId;
    }

    public void setModeId( int modeId ) {
        this.modeId = modeId;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom( Date timeFrom ) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo( Date timeTo ) {
        this.timeTo = timeTo;
    }

    public Date getDeactivatedTime() {
        return deactivatedTime;
    }

    public void setDeactivatedTime( Date deactivatedTime ) {
        this.deactivatedTime = deactivatedTime;
    }

    public BigDecimal getSumma() {
        return summa;
    }

    public void setSumma( BigDecimal summa ) {
        this.summa = summa;
    }
}
