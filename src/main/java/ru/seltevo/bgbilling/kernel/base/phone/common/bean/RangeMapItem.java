/*
 * Holds one number range of a group with its validity dates and title, and answers whether a
 * search string hits it. Bounds are kept as strings. matches compares them as BigInteger only when
 * all three values are pure digit strings; otherwise it falls back to a case-insensitive title
 * search.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.math.BigInteger;
import java.util.Date;

/**
 * Диапазон номеров группы: номера от rangeFrom до rangeTo, действующий в периоде
 * dateFrom-dateTo (открытая граница - null).
 */
public class RangeMapItem {

    private int id;
    private String rangeFrom;
    private String rangeTo;
    private Date dateFrom;
    private Date dateTo;
    private String title;

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom( String rangeFrom ) {
        this.rangeFrom = rangeFrom;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo( String rangeTo ) {
        this.rangeTo = rangeTo;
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

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * Подходит ли диапазон под строку поиска: номер из диапазона или часть названия (без учёта
     * регистра).
     */
    public boolean matches( String text ) {
        // Null or blank search text never matches, not even against a title.
        if( text == null || text.isBlank() ) {
            return false;
        }
        String value = text.trim();
        // The numeric check is inclusive at both ends and ignores leading zeros: text 0495 against
        // range 495-499 matches, because both parse to 495.
        if( isNumber( value ) && isNumber( rangeFrom ) && isNumber( rangeTo ) ) {
            BigInteger number = new BigInteger( value );
            if( number.compareTo( new BigInteger( rangeFrom ) ) >= 0 && number.compareTo( new BigInteger( rangeTo ) ) <= 0 ) {
                return true;
            }
        }
        // Also reached when the number lies outside the range, so digits can still match through
        // the title.
        return title != null && title.toLowerCase().contains( value.toLowerCase() );
    }

    private static boolean isNumber( String value ) {
        return value != null && !value.isEmpty() && value.chars().allMatch( c -> c >= '0' && c <= '9' );
    }

    @Override
    public String toString() {
        return rangeFrom + " - " + rangeTo;
    }
}
