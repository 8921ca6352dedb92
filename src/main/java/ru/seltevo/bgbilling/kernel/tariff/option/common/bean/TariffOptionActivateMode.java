/*
 * Holds one activation mode of a tariff option. TariffOptionDao.modes reads it from
 * tariff_option_activate_mode with the charge type title joined in, and TariffOptionDao.update
 * writes it back. The mode helper splits the packed legacy periodMode value into its two digits.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Режим активации тарифной опции: период действия режима, правило периода активации
 * (activatePeriod, см. TariffOptionActivateModesEditor), деактивация, реактивация, удаление и
 * расход (тип и сумма), создаваемый при активации.
 */
public class TariffOptionActivateMode
    extends IdTitle {

    /**
     * Read with getDate and written through convertDateToSqlDate, so only the date part survives a
     * save; modes are listed ordered by this date.
     */
    private Date dateFrom;
    private Date dateTo;
    private int periodMode;
    private int periodCol;
    /**
     * Written as is, null included, while a blank title is saved as an empty string.
     */
    private String activatePeriod;
    private int deactivationMode;
    private int reactivationMode;
    private int deleteMode;
    /**
     * Defaults to 1, while the other mode ints default to 0; reading from the database overwrites
     * it with the stored value.
     */
    private int deleteChargeMode = 1;
    private int chargeTypeId;
    private String chargeTypeTitle;
    /**
     * Zero for a new mode; the DAO binds it with setBigDecimal as it stands.
     */
    private BigDecimal chargeSumma = BigDecimal.ZERO;

    /**
     * Старый режим периода: единица (1 - минута ... 6 - год) и способ начала (1 - сразу; прочие
     * см. TariffOptionActivateModesEditor); periodMode - единица * 10 + способ.
     */
    public static int[] mode( int periodMode ) {
        // Uses integer division and remainder by 10. periodMode 31 gives {3, 1} and 0 gives {0,
        // 0}. Values of 100 or more put more than one digit in the first element, so 123 gives
        // {12, 3}.
        return new int[] { periodMode / 10, periodMode % 10 };
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom ) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo( Date dateTo ) {
        this.dateTo = dateTo;
    }

    public int getPeriodMode() {
        return periodMode;
    }

    public void setPeriodMode( int periodMode ) {
        this.periodMode = periodMode;
    }

    public int getPeriodCol() {
        return periodCol;
    }

    public void setPeriodCol( int periodCol ) {
        this.periodCol = periodCol;
    }

    public String getActivatePeriod() {
        return activatePeriod;
    }

    public void setActivatePeriod( String activatePeriod ) {
        this.activatePeriod = activatePeriod;
    }

    public int getDeactivationMode() {
        return deactivationMode;
    }

    public void setDeactivationMode( int deactivationMode ) {
        this.deactivationMode = deactivationMode;
    }

    public int getReactivationMode() {
        return reactivationMode;
    }

    public void setReactivationMode( int reactivationMode ) {
        this.reactivationMode = reactivationMode;
    }

    public int getDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode( int deleteMode ) {
        this.deleteMode = deleteMode;
    }

    public int getDeleteChargeMode() {
        return deleteChargeMode;
    }

    public void setDeleteChargeMode( int deleteChargeMode ) {
        this.deleteChargeMode = deleteChargeMode;
    }

    public int getChargeTypeId() {
        return chargeTypeId;
    }

    public void setChargeTypeId( int chargeTypeId ) {
        this.chargeTypeId = chargeTypeId;
    }

    public String getChargeTypeTitle() {
        return chargeTypeTitle;
    }

    public void setChargeTypeTitle( String chargeTypeTitle ) {
        this.chargeTypeTitle = chargeTypeTitle;
    }

    public BigDecimal getChargeSumma() {
        return chargeSumma;
    }

    public void setChargeSumma( BigDecimal chargeSumma ) {
        this.chargeSumma = chargeSumma;
    }
}
