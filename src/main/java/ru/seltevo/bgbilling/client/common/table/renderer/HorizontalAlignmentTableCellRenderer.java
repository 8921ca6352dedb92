/*
 * Cell renderer with a fixed horizontal alignment, chosen by the LEFT, CENTER or RIGHT factory.
 * Date values go through DatetimeTableCellRenderer.format. LocalDate always gets the date pattern,
 * and LocalDateTime always gets date and time. A Date or Calendar gets the date pattern only at
 * exact midnight. Every other value shows its toString(), and null shows as empty text.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.TimeUtils;

/**
 * Текст ячейки с заданным выравниванием. Даты показываются как дд.мм.гггг, дата со временем -
 * как дд.мм.гггг чч:мм:сс.
 */
public class HorizontalAlignmentTableCellRenderer extends DefaultTableCellRenderer {

    private HorizontalAlignmentTableCellRenderer( int alignment ) {
        setHorizontalAlignment( alignment );
    }

    public static HorizontalAlignmentTableCellRenderer LEFT() {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.LEFT );
    }

    public static HorizontalAlignmentTableCellRenderer CENTER() {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.CENTER );
    }

    public static HorizontalAlignmentTableCellRenderer RIGHT() {
        return new HorizontalAlignmentTableCellRenderer( SwingConstants.RIGHT );
    }

    @Override
    protected void setValue( Object value ) {
        if( value instanceof LocalDate ) {
            setText( DatetimeTableCellRenderer.format( value, TimeUtils.DATE_FORMAT ) );
        }
        else if( value instanceof LocalDateTime ) {
            // A LocalDateTime keeps its time even at midnight, unlike the Date branch below.
            setText( DatetimeTableCellRenderer.format( value, DatetimeTableCellRenderer.DATETIME_FORMAT ) );
        }
        else if( value instanceof Date || value instanceof Calendar ) {
            // A Calendar in the default time zone reads the hour, minute and second.
            // SimpleDateFormat in format uses the same zone, so the check matches what is shown.
            // Milliseconds are ignored.
            Calendar time = Calendar.getInstance();
            time.setTime( value instanceof Date ? (Date)value : ((Calendar)value).getTime() );
            boolean midnight = time.get( Calendar.HOUR_OF_DAY ) == 0 && time.get( Calendar.MINUTE ) == 0
                               && time.get( Calendar.SECOND ) == 0;
            // A value at 00:00:00 shows only the date, while one at 00:00:01 also shows the time.
            // The original value is passed on, and format converts a Calendar itself.
            setText( DatetimeTableCellRenderer.format( value, midnight ? TimeUtils.DATE_FORMAT : DatetimeTableCellRenderer.DATETIME_FORMAT ) );
        }
        else {
            setText( value == null ? "" : value.toString() );
        }
    }
}
