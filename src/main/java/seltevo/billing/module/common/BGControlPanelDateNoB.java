/*
 * Holds one optional LocalDate, shown in a text field as dd.MM.uuuu, with a popup month calendar
 * for picking a day. Every change, whether from typing, the calendar or the setters, goes through
 * changeDate. changeDate stores the value, rewrites the field only when its text differs, and
 * fires "date" only when the value really changes. Typed text is committed on Enter, on focus loss
 * and before every getter reads the value, and bad text snaps back to the last valid date.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Поле даты без рамки: ввод с клавиатуры в виде дд.мм.гггг или выбор в календаре по кнопке.
 * Дата может быть пустой. Каждое изменение даты сообщается событием свойства "date" (старая и
 * новая LocalDate).
 */
public class BGControlPanelDateNoB extends JPanel {

    /**
     * STRICT resolving rejects impossible dates such as 31.02.2024 instead of moving them to the
     * month's end. The pattern uses uuuu because strict resolving of yyyy would require an era
     * field.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern( "dd.MM.uuuu" ).withResolverStyle( ResolverStyle.STRICT );
    /**
     * Indexed by getMonthValue() - 1.
     */
    private static final String[] MONTHS = { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
                                             "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };
    /**
     * The week starts on Monday, matching DayOfWeek values 1 to 7, which are used to place the
     * first cell.
     */
    private static final String[] DAYS = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс" };

    private final JTextField field = new JTextField( 8 );
    private final JButton button = new JButton( "..." );
    private final JPopupMenu popup = new JPopupMenu();
    /**
     * The committed value, possibly null. The field text can run ahead of it until commitText
     * runs.
     */
    private LocalDate date;

    public BGControlPanelDateNoB() {
        super( new BorderLayout( 2, 0 ) );
        field.setToolTipText( "Дата в виде дд.мм.гггг" );
        field.setMinimumSize( field.getPreferredSize() );
        // Enter and focus loss both commit, so leaving the field with bad text restores the
        // previous date.
        field.addActionListener( e -> commitText() );
        field.addFocusListener( new FocusAdapter() {
            @Override
            public void focusLost( FocusEvent e ) {
                commitText();
            }
        } );
        button.setMargin( new Insets( 0, 4, 0, 4 ) );
        // The button is not focusable, so pressing it leaves focus in the field. showCalendar
        // commits the typed text itself through getLocalDate.
        button.setFocusable( false );
        button.setToolTipText( "Выбрать в календаре" );
        button.addActionListener( e -> showCalendar() );
        add( field, BorderLayout.CENTER );
        add( button, BorderLayout.EAST );
    }

    public LocalDate getLocalDate() {
        // Commits pending text first, so even a read can fire a "date" event.
        commitText();
        return date;
    }

    /**
     * @param date дата или null - пустое поле
     */
    public void setLocalDate( LocalDate date ) {
        changeDate( date );
    }

    /**
     * Дата как Calendar на начало дня или null.
     */
    public Calendar getDateCalendar() {
        LocalDate value = getLocalDate();
        // Midnight at the start of the day in the system time zone.
        return value == null ? null : GregorianCalendar.from( value.atStartOfDay( ZoneId.systemDefault() ) );
    }

    public void setDateCalendar( Calendar calendar ) {
        // Uses the calendar's own time zone, so 23:30 on the 5th in that zone stays the 5th even
        // if the system zone is ahead.
        changeDate( calendar == null ? null : LocalDate.ofInstant( calendar.toInstant(), calendar.getTimeZone().toZoneId() ) );
    }

    /**
     * Дата в виде дд.мм.гггг или пустая строка.
     */
    public String getDateString() {
        LocalDate value = getLocalDate();
        return value == null ? "" : FORMAT.format( value );
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        field.setEnabled( enabled );
        button.setEnabled( enabled );
    }

    /**
     * Принимает набранный текст: верная дата или пустое поле меняют значение, иначе поле
     * возвращается к прежней дате.
     */
    private void commitText() {
        String text = field.getText().trim();
        if( text.isEmpty() ) {
            changeDate( null );
            return;
        }
        try {
            changeDate( LocalDate.parse( text, FORMAT ) );
        }
        catch( DateTimeParseException e ) {
            // Re-applying the current date puts its formatted text back in the field and fires
            // nothing. For example, typing 31.02.2024 over 15.03.2024 restores 15.03.2024.
            changeDate( date );
        }
    }

    private void changeDate( LocalDate newDate ) {
        LocalDate oldDate = date;
        date = newDate;
        String text = newDate == null ? "" : FORMAT.format( newDate );
        // Compares against the raw field text, so input with surrounding spaces is rewritten to
        // its normalised form, while matching text is left alone.
        if( !text.equals( field.getText() ) ) {
            field.setText( text );
        }
        // Objects.equals handles null on either side, so setting the same date twice fires only
        // one event.
        if( !Objects.equals( oldDate, newDate ) ) {
            firePropertyChange( "date", oldDate, newDate );
        }
    }

    private void showCalendar() {
        LocalDate value = getLocalDate();
        popup.removeAll();
        // Opens on the month of the current value, or of today when the field is empty. The first
        // day of the month is used so later month steps never clamp a day.
        popup.add( new MonthPanel( value == null ? LocalDate.now().withDayOfMonth( 1 ) : value.withDayOfMonth( 1 ) ) );
        popup.pack();
        // Shown directly below the panel, aligned to its left edge.
        popup.show( this, 0, getHeight() );
    }

    /**
     * Календарь одного месяца с переходом к соседним.
     */
    private class MonthPanel extends JPanel {

        private LocalDate month;
        private final JLabel title = new JLabel( "", SwingConstants.CENTER );
        /**
         * Seven rows (weekday headers plus six weeks) by seven columns.
         */
        private final JPanel days = new JPanel( new GridLayout( 7, 7, 1, 1 ) );

        MonthPanel( LocalDate month ) {
            super( new BorderLayout( 0, 3 ) );
            this.month = month;
            setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
            JPanel header = new JPanel( new BorderLayout() );
            header.add( navigationButton( "<", -1 ), BorderLayout.WEST );
            header.add( title, BorderLayout.CENTER );
            header.add( navigationButton( ">", 1 ), BorderLayout.EAST );
            add( header, BorderLayout.NORTH );
            add( days, BorderLayout.CENTER );
            fill();
        }

        private JButton navigationButton( String text, int step ) {
            JButton navigation = new JButton( text );
            navigation.setMargin( new Insets( 0, 4, 0, 4 ) );
            navigation.setFocusable( false );
            navigation.addActionListener( e -> {
                // month is always the first of a month, so plusMonths never clamps.
                month = month.plusMonths( step );
                fill();
            } );
            return navigation;
        }

        private void fill() {
            title.setText( MONTHS[month.getMonthValue() - 1] + " " + month.getYear() );
            days.removeAll();
            for( String day : DAYS ) {
                days.add( new JLabel( day, SwingConstants.CENTER ) );
            }
            // Steps back to the Monday on or before the first. A month starting on Wednesday
            // (value 3) goes back 2 days.
            LocalDate day = month.minusDays( month.getDayOfWeek().getValue() - 1 );
            // 42 cells always cover any month: at most 6 leading days plus 31 days is 37.
            for( int i = 0; i < 42; i++, day = day.plusDays( 1 ) ) {
                days.add( dayButton( day ) );
            }
            days.revalidate();
            days.repaint();
        }

        private JToggleButton dayButton( LocalDate day ) {
            // Shown pressed for the committed date. Days of neighbouring months are grey and today
            // is blue.
            JToggleButton dayButton = new JToggleButton( String.valueOf( day.getDayOfMonth() ), day.equals( date ) );
            dayButton.setMargin( new Insets( 1, 2, 1, 2 ) );
            dayButton.setFocusable( false );
            if( day.getMonthValue() != month.getMonthValue() ) {
                dayButton.setForeground( Color.GRAY );
            }
            else if( day.equals( LocalDate.now() ) ) {
                dayButton.setForeground( Color.BLUE );
            }
            // Picking a day closes the popup and sets the date, which rewrites the field and fires
            // "date" if the value changed.
            dayButton.addActionListener( e -> {
                popup.setVisible( false );
                changeDate( day );
            } );
            return dayButton;
        }
    }
}
