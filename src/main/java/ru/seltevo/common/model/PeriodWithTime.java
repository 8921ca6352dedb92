/*
 * A period with time of day, held as two Dates and mapped by JAXB from the fields. LocalDateTime
 * bounds are read in the JVM default time zone.
 */
package ru.seltevo.common.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Период с точностью до времени; null - открытая граница.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class PeriodWithTime {

    private Date dateFrom;
    private Date dateTo;

    public PeriodWithTime() {
    }

    public PeriodWithTime( LocalDateTime dateFrom, LocalDateTime dateTo ) {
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

    private static Date toDate( LocalDateTime date ) {
        // Null stays null. A local time inside a daylight-saving gap is shifted forward by atZone,
        // and an ambiguous time in an overlap takes the earlier offset.
        return date == null ? null : Date.from( date.atZone( ZoneId.systemDefault() ).toInstant() );
    }
}
