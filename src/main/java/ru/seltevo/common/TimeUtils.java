/*
 * Converts between Date, Calendar and java.sql.Date, formats and strictly parses dates, and finds
 * month bounds and day-level range membership. Converters and formatters turn null into null or an
 * empty string, while the month and range helpers go through truncate, which zeroes the time of
 * day in the JVM's default time zone.
 */
package ru.seltevo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Функции работы с датами.
 */
public final class TimeUtils {

    public static final String DATE_FORMAT = "dd.MM.yyyy";

    private TimeUtils() {
    }

    public static Calendar convertDateToCalendar( Date date ) {
        if( date == null ) {
            return null;
        }
        // Uses the JVM's default time zone and locale.
        Calendar result = Calendar.getInstance();
        result.setTime( date );
        return result;
    }

    public static Date convertCalendarToDate( Calendar date ) {
        return date == null ? null : date.getTime();
    }

    public static java.sql.Date convertDateToSqlDate( Date date ) {
        return date == null ? null : new java.sql.Date( date.getTime() );
    }

    public static java.sql.Date convertCalendarToSqlDate( Calendar date ) {
        return date == null ? null : new java.sql.Date( date.getTimeInMillis() );
    }

    public static String format( Date date, String pattern ) {
        // A new SimpleDateFormat per call, as its instances are not thread-safe.
        return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
    }

    public static String format( Calendar date, String pattern ) {
        return format( convertCalendarToDate( date ), pattern );
    }

    /**
     * Дата в виде "дд.мм.гггг", null - пустая строка.
     */
    public static String formatDate( Date date ) {
        return format( date, DATE_FORMAT );
    }

    /**
     * Период "дд.мм.гггг-дд.мм.гггг", открытая граница остаётся пустой.
     */
    public static String formatPeriod( Date date1, Date date2 ) {
        // An open bound gives empty text: date1 only yields "dd.mm.yyyy-", both null yield "-".
        return format( date1, DATE_FORMAT ) + "-" + format( date2, DATE_FORMAT );
    }

    /**
     * Разбор даты по шаблону; пустая или неверная строка - null.
     */
    public static Date parseDate( String value, String pattern ) {
        if( value == null || value.isBlank() ) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat( pattern );
        // Strict mode rejects impossible values such as day 31 in a 30-day month instead of
        // rolling them into the next month.
        format.setLenient( false );
        try {
            // parse(String) stops after a valid date, so characters trailing it do not cause null.
            return format.parse( value.trim() );
        }
        catch( ParseException e ) {
            return null;
        }
    }

    public static Calendar parseCalendar( String value, String pattern ) {
        return convertDateToCalendar( parseDate( value, pattern ) );
    }

    /**
     * Первый день месяца даты, 00:00.
     */
    public static Date getStartMonth( Date date ) {
        // date must not be null, because truncate uses the calendar without a null check.
        Calendar result = truncate( date );
        result.set( Calendar.DAY_OF_MONTH, 1 );
        return result.getTime();
    }

    /**
     * Последний день месяца даты, 00:00.
     */
    public static Date getEndMonth( Date date ) {
        Calendar result = truncate( date );
        // getActualMaximum gives 28, 29, 30 or 31 for that month, leap years included.
        result.set( Calendar.DAY_OF_MONTH, result.getActualMaximum( Calendar.DAY_OF_MONTH ) );
        return result.getTime();
    }

    /**
     * Попадает ли день даты в период [from, to] с точностью до дня; null - открытая граница.
     */
    public static boolean dateInRange( Date date, Date from, Date to ) {
        Calendar day = truncate( date );
        // Both bounds are inclusive and compared by day only, so a date on the day of to at any
        // hour counts as inside.
        return (from == null || !day.before( truncate( from ) ))
               && (to == null || !day.after( truncate( to ) ));
    }

    /**
     * Keeps the day and zeroes hours, minutes, seconds and milliseconds; date must not be null.
     */
    private static Calendar truncate( Date date ) {
        Calendar result = convertDateToCalendar( date );
        result.set( Calendar.HOUR_OF_DAY, 0 );
        result.set( Calendar.MINUTE, 0 );
        result.set( Calendar.SECOND, 0 );
        result.set( Calendar.MILLISECOND, 0 );
        return result;
    }
}
