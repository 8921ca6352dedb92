package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.TimeUtils;

/**
 * Показывает дату или дату со временем по шаблону SimpleDateFormat/DateTimeFormatter.
 * Понимает Date, Calendar, LocalDate, LocalDateTime и другие даты java.time.
 */
public class DatetimeTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Package-private so HorizontalAlignmentTableCellRenderer prints date-times with the same
     * pattern.
     */
    static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

    private final String pattern;

    /**
     * The pattern is not checked here; an invalid one throws IllegalArgumentException only when
     * the first cell is drawn.
     */
    public DatetimeTableCellRenderer( String pattern ) {
        this.pattern = pattern;
        setHorizontalAlignment( SwingConstants.CENTER );
    }

    /**
     * Дата: дд.мм.гггг.
     */
    public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY() {
        return new DatetimeTableCellRenderer( TimeUtils.DATE_FORMAT );
    }

    /**
     * Дата и время: дд.мм.гггг чч:мм:сс.
     */
    public static DatetimeTableCellRenderer DEFAULT_DDMMYYYY_HHMMSS() {
        return new DatetimeTableCellRenderer( DATETIME_FORMAT );
    }

    @Override
    protected void setValue( Object value ) {
        setText( format( value, pattern ) );
    }

    /**
     * Значение по шаблону; не дата - её toString(), null - пустая строка.
     */
    static String format( Object value, String pattern ) {
        // Converted to Date so it is printed by SimpleDateFormat in the default time zone, not in
        // the Calendar's own zone.
        if( value instanceof Calendar ) {
            value = ((Calendar)value).getTime();
        }
        if( value instanceof Date ) {
            // A new SimpleDateFormat on every call, because instances are not thread-safe and none
            // is shared.
            return new SimpleDateFormat( pattern ).format( (Date)value );
        }
        if( value instanceof LocalDate ) {
            // LocalDate has no time fields; as midnight it also fits a date-time pattern, e.g.
            // "dd.MM.yyyy HH:mm:ss" prints the date with 00:00:00.
            value = ((LocalDate)value).atStartOfDay();
        }
        if( value instanceof TemporalAccessor ) {
            try {
                return DateTimeFormatter.ofPattern( pattern ).format( (TemporalAccessor)value );
            }
            catch( DateTimeException e ) {
                // в значении нет полей шаблона (например, только время)
                return value.toString();
            }
        }
        // Any other type is shown by its toString().
        return value == null ? "" : value.toString();
    }
}
