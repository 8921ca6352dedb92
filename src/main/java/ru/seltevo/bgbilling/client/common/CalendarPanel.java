/*
 * Month calendar for picking a date. It has a header with previous and next buttons, a month combo
 * and a year spinner, a 7x7 grid of weekday labels and 42 day buttons, and Today and Clear
 * buttons. showMonth redraws the grid from viewYear, viewMonth and the selected date. It also
 * updates the combo and spinner under the updating flag so their listeners do not call back into
 * it. Day clicks, Today and Clear fire updateCalendar; setCalendar changes the date without an
 * event.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Календарь на месяц для выбора даты. Выбор дня или очистка даты пользователем вызывают
 * событие свойства "updateCalendar".
 */
public class CalendarPanel extends JPanel {

    private static final String[] MONTHS = { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
        "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };
    private static final String[] WEEK_DAYS = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс" };

    private final JComboBox<String> month = new JComboBox<>( MONTHS );
    /**
     * The bounds limit the spinner arrows to the years 1900 to 2999; showMonth sets the value
     * directly, and the constructor replaces the initial 2000.
     */
    private final JSpinner year = new JSpinner( new SpinnerNumberModel( 2000, 1900, 2999, 1 ) );
    /**
     * Six weeks of seven cells fit any month: a 31-day month that starts on a Sunday uses cells 6
     * to 36.
     */
    private final JButton[] days = new JButton[42];

    /** Выбранная дата, null - дата не выбрана. */
    private Calendar calendar;
    /** Показываемый месяц. */
    private int viewYear;
    private int viewMonth;
    /** Смещение первого числа месяца в сетке дней. */
    private int firstCell;
    /** Идёт программная смена месяца, события полей не обрабатываются. */
    private boolean updating;

    public CalendarPanel() {
        super( new BorderLayout( 0, 3 ) );

        // The "#" pattern shows the year without a grouping separator.
        year.setEditor( new JSpinner.NumberEditor( year, "#" ) );
        month.addActionListener( e -> {
            if( !updating ) {
                showMonth( viewYear, month.getSelectedIndex() );
            }
        } );
        year.addChangeListener( e -> {
            if( !updating ) {
                showMonth( (Integer)year.getValue(), viewMonth );
            }
        } );

        JPanel header = new JPanel( new BorderLayout( 2, 0 ) );
        header.add( navigationButton( "<", -1 ), BorderLayout.WEST );
        JPanel monthYear = new JPanel( new BorderLayout( 2, 0 ) );
        monthYear.add( month, BorderLayout.CENTER );
        monthYear.add( year, BorderLayout.EAST );
        header.add( monthYear, BorderLayout.CENTER );
        header.add( navigationButton( ">", 1 ), BorderLayout.EAST );

        JPanel grid = new JPanel( new GridLayout( 7, 7, 1, 1 ) );
        for( int i = 0; i < WEEK_DAYS.length; i++ ) {
            JLabel label = new JLabel( WEEK_DAYS[i], SwingConstants.CENTER );
            if( i >= 5 ) {
                label.setForeground( Color.RED.darker() );
            }
            grid.add( label );
        }
        for( int i = 0; i < days.length; i++ ) {
            // Each button keeps only its cell index. The day is computed at click time from the
            // current firstCell, so the same button stands for different days in different months.
            int cell = i;
            JButton button = new JButton();
            button.setMargin( new Insets( 1, 1, 1, 1 ) );
            button.setFocusable( false );
            // Buttons outside the month are hidden and cannot be clicked, so the computed day
            // always falls inside the shown month.
            button.addActionListener( e -> selectDay( cell - firstCell + 1 ) );
            days[i] = button;
            grid.add( button );
        }

        JPanel footer = new JPanel( new GridLayout( 1, 2, 5, 0 ) );
        JButton today = new JButton( "Сегодня" );
        today.addActionListener( e -> {
            // The current month is shown first, because selectDay builds the date from viewYear
            // and viewMonth.
            Calendar now = Calendar.getInstance();
            showMonth( now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) );
            selectDay( now.get( Calendar.DAY_OF_MONTH ) );
        } );
        JButton clear = new JButton( "Очистить" );
        clear.addActionListener( e -> {
            // Clear keeps the shown month and fires an event whose new value is null.
            calendar = null;
            showMonth( viewYear, viewMonth );
            fireUpdate();
        } );
        footer.add( today );
        footer.add( clear );

        add( header, BorderLayout.NORTH );
        add( grid, BorderLayout.CENTER );
        add( footer, BorderLayout.SOUTH );

        // Starts on the current month with no date selected, and fires no event.
        setCalendar( null );
    }

    /**
     * Выбранная дата (копия) или null.
     */
    public Calendar getCalendar() {
        // A clone is returned, so callers cannot change the selection through the returned object.
        return calendar == null ? null : (Calendar)calendar.clone();
    }

    /**
     * Выбирает дату и показывает её месяц; null - без даты, показывается текущий месяц.
     * Событие не вызывается.
     */
    public void setCalendar( Calendar value ) {
        if( value == null ) {
            calendar = null;
            Calendar now = Calendar.getInstance();
            showMonth( now.get( Calendar.YEAR ), now.get( Calendar.MONTH ) );
        }
        else {
            // Only the year, month and day are copied: the time of day is dropped and the default
            // time zone applies.
            calendar = new GregorianCalendar( value.get( Calendar.YEAR ), value.get( Calendar.MONTH ),
                value.get( Calendar.DAY_OF_MONTH ) );
            showMonth( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) );
        }
    }

    private JButton navigationButton( String text, int step ) {
        JButton button = new JButton( text );
        button.setMargin( new Insets( 1, 4, 1, 4 ) );
        button.setFocusable( false );
        button.addActionListener( e -> {
            // Stepping from the first of the month lets Calendar carry the year, so one step
            // forward from December shows January of the next year.
            Calendar c = new GregorianCalendar( viewYear, viewMonth, 1 );
            c.add( Calendar.MONTH, step );
            showMonth( c.get( Calendar.YEAR ), c.get( Calendar.MONTH ) );
        } );
        return button;
    }

    private void selectDay( int day ) {
        // The new date always has a zero time of day, like the dates made by setCalendar.
        calendar = new GregorianCalendar( viewYear, viewMonth, day );
        // Redrawing the month moves the highlight to the new day.
        showMonth( viewYear, viewMonth );
        fireUpdate();
    }

    private void fireUpdate() {
        // старое значение null, чтобы событие было и при повторном выборе того же дня
        firePropertyChange( "updateCalendar", null, getCalendar() );
    }

    private void showMonth( int y, int m ) {
        viewYear = y;
        viewMonth = m;

        // Without this flag, setSelectedIndex and setValue would trigger the combo and spinner
        // listeners, which would call showMonth again from inside itself.
        updating = true;
        month.setSelectedIndex( m );
        year.setValue( y );
        updating = false;

        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 maps Monday (2) to 0
        // and Sunday (1) to 6.
        Calendar first = new GregorianCalendar( y, m, 1 );
        // неделя с понедельника: Calendar.MONDAY = 2
        firstCell = (first.get( Calendar.DAY_OF_WEEK ) + 5) % 7;
        // Between 28 and 31 days, depending on the month and year.
        int length = first.getActualMaximum( Calendar.DAY_OF_MONTH );
        Calendar now = Calendar.getInstance();
        boolean currentMonth = now.get( Calendar.YEAR ) == y && now.get( Calendar.MONTH ) == m;
        boolean selectedMonth = calendar != null && calendar.get( Calendar.YEAR ) == y && calendar.get( Calendar.MONTH ) == m;

        for( int i = 0; i < days.length; i++ ) {
            JButton button = days[i];
            // With firstCell 2, cells 0 and 1 give days -1 and 0, and those buttons are hidden.
            int day = i - firstCell + 1;
            boolean inMonth = day >= 1 && day <= length;
            button.setText( inMonth ? String.valueOf( day ) : "" );
            button.setVisible( inMonth );
            boolean selected = inMonth && selectedMonth && calendar.get( Calendar.DAY_OF_MONTH ) == day;
            boolean today = inMonth && currentMonth && now.get( Calendar.DAY_OF_MONTH ) == day;
            // Today's date is bold whether or not it is selected.
            button.setFont( button.getFont().deriveFont( today ? Font.BOLD : Font.PLAIN ) );
            // The selected day is white on blue; otherwise Saturday and Sunday columns are dark
            // red and other days black.
            button.setForeground( selected ? Color.WHITE : (i % 7 >= 5 ? Color.RED.darker() : Color.BLACK) );
            button.setBackground( selected ? new Color( 70, 110, 180 ) : null );
            // Only the selected button is made opaque, so only its background colour is painted.
            button.setOpaque( selected );
        }
    }
}
