package ru.seltevo.common.model;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.TimeUtils;

/**
 * Период по дням; null - открытая граница.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Period {

    private Date dateFrom;
    private Date dateTo;

    public Period() {
    }

    public Period( Date dateFrom, Date dateTo ) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Period( LocalDate dateFrom, LocalDate dateTo ) {
        this.dateFrom = toDate( dateFrom );
        this.dateTo = toDate( dateTo );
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

    public LocalDate getLocalDateFrom() {
        return dateFrom == null ? null : dateFrom.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    public void setLocalDateTo( LocalDate dateTo ) {
        this.dateTo = toDate( dateTo );
    }

    /**
     * Период "дд.мм.гггг-дд.мм.гггг", открытая граница пустая.
     */
    @Override
    public String toString() {
        return TimeUtils.formatPeriod( dateFrom, dateTo );
    }

    private static Date toDate( LocalDate date ) {
        return date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
    }
}
