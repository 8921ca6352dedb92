package ru.seltevo.common;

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
        Calendar result = Calendar.getInstance();
        result.setTime( date );
        return result;
    }

    public static java.sql.Date convertDateToSqlDate( Date date ) {
        return date == null ? null : new java.sql.Date( date.getTime() );
    }

    public static java.sql.Date convertCalendarToSqlDate( Calendar date ) {
        return date == null ? null : new java.sql.Date( date.getTimeInMillis() );
    }

    public static String format( Date date, String pattern ) {
        return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
    }

    /**
     * Период "дд.мм.гггг-дд.мм.гггг", открытая граница остаётся пустой.
     */
    public static String formatPeriod( Date date1, Date date2 ) {
        return format( date1, DATE_FORMAT ) + "-" + format( date2, DATE_FORMAT );
    }
}
