/*
 * Holds a from/to date pair edited in two date fields and reports it as one Period through the
 * "period" property event. The arrow buttons call shift, which moves both ends while adjusting is
 * set, so date events raised by its two writes are ignored; it then reports once. A direct edit in
 * either field reports through periodChanged at once. The period field keeps the last reported
 * value, so each event carries the previous Period as its old value.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.model.Period;

/**
 * Период из двух дат с кнопками перехода к предыдущему и следующему периоду той же длины: целые
 * месяцы сдвигаются на столько же месяцев, иначе - на число дней периода. Каждое изменение
 * сообщается одним событием свойства "period" (старый и новый Period).
 */
public class BGControlPanelPeriodNavigation extends JPanel {

    private final BGControlPanelDateNoB dateFrom = new BGControlPanelDateNoB();
    private final BGControlPanelDateNoB dateTo = new BGControlPanelDateNoB();
    private Period period;
    private boolean adjusting;

    public BGControlPanelPeriodNavigation() {
        super( new GridBagLayout() );
        JButton previous = new JButton( "<" );
        previous.setToolTipText( "Предыдущий период" );
        previous.addActionListener( e -> shift( -1 ) );
        JButton next = new JButton( ">" );
        next.setToolTipText( "Следующий период" );
        next.addActionListener( e -> shift( 1 ) );
        for( JButton button : new JButton[]{ previous, next } ) {
            button.setMargin( new Insets( 0, 4, 0, 4 ) );
            button.setFocusable( false );
        }

        int x = 0;
        add( previous, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 3 ), 0, 0 ) );
        add( dateFrom, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( new JLabel( " - " ), new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( dateTo, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( next, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 3, 0, 0 ), 0, 0 ) );

        // Taken before the listeners are attached, so the first event compares against the dates
        // the fields held at construction.
        period = getPeriod();
        dateFrom.addPropertyChangeListener( "date", e -> periodChanged() );
        dateTo.addPropertyChangeListener( "date", e -> periodChanged() );
    }

    public void setDateFrom( Date date ) {
        dateFrom.setLocalDate( toLocalDate( date ) );
    }

    public void setDateTo( Date date ) {
        dateTo.setLocalDate( toLocalDate( date ) );
    }

    /**
     * Выбранный период; пустая дата даёт null на своём конце.
     */
    public Period getPeriod() {
        return new Period( toDate( dateFrom.getLocalDate() ), toDate( dateTo.getLocalDate() ) );
    }

    private void shift( int direction ) {
        LocalDate from = dateFrom.getLocalDate();
        LocalDate to = dateTo.getLocalDate();
        adjusting = true;
        try {
            // Only a period with both ends filled and not reversed moves by its own length;
            // otherwise each filled end moves one month on its own.
            if( from != null && to != null && !to.isBefore( from ) ) {
                // Whole-month test: the start is a 1st and the day after the end is a 1st. The 1st
                // of a month through the last day of the month two months later counts 3 months,
                // so '>' starts 3 months on.
                if( from.getDayOfMonth() == 1 && to.plusDays( 1 ).getDayOfMonth() == 1 ) {
                    long months = ChronoUnit.MONTHS.between( from, to.plusDays( 1 ) );
                    LocalDate newFrom = from.plusMonths( direction * months );
                    dateFrom.setLocalDate( newFrom );
                    // The end is rebuilt from the new start instead of being shifted itself, so a
                    // month ending on a 31st, moved into a 30-day month, ends on the 30th.
                    dateTo.setLocalDate( newFrom.plusMonths( months ).minusDays( 1 ) );
                }
                else {
                    // Both ends count, so the 10th to the 16th is 7 days and '>' gives the 17th to
                    // the 23rd.
                    long days = ChronoUnit.DAYS.between( from, to ) + 1;
                    dateFrom.setLocalDate( from.plusDays( direction * days ) );
                    dateTo.setLocalDate( to.plusDays( direction * days ) );
                }
            }
            else {
                dateFrom.setLocalDate( from == null ? null : from.plusMonths( direction ) );
                dateTo.setLocalDate( to == null ? null : to.plusMonths( direction ) );
            }
        }
        finally {
            // Cleared in finally, so a failing write cannot leave date events ignored for good.
            adjusting = false;
        }
        periodChanged();
    }

    private void periodChanged() {
        if( !adjusting ) {
            Period oldPeriod = period;
            period = getPeriod();
            firePropertyChange( "period", oldPeriod, period );
        }
    }

    private static LocalDate toLocalDate( Date date ) {
        // Both conversions use the system time zone; the time of day is dropped, and toDate
        // returns midnight of that day.
        return date == null ? null : Instant.ofEpochMilli( date.getTime() ).atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    private static Date toDate( LocalDate date ) {
        return date == null ? null : Date.from( date.atStartOfDay( ZoneId.systemDefault() ).toInstant() );
    }
}
