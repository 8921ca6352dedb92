/*
 * Keeps a date range as two text fields, and the fields' text is the only state. Setters format
 * dates into the fields, and getters parse the text back strictly as dd.MM.yyyy, giving null for
 * empty or invalid text. Each edit re-checks the field and tints it when the text is not a valid
 * date. The "..." button opens a popup CalendarPanel preset to the field's current date; its
 * updateCalendar event writes the chosen date back and closes the popup.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.seltevo.common.model.Period;

/**
 * Период: поля начальной и конечной даты (дд.мм.гггг) с выбором по календарю, без рамки.
 * Пустое поле - дата не задана (открытый период).
 */
public class BGControlPanelPeriodNoB extends JPanel {

    private static final String DATE_PATTERN = "dd.MM.yyyy";

    private final DateField dateFrom = new DateField();
    private final DateField dateTo = new DateField();

    public BGControlPanelPeriodNoB() {
        super( new FlowLayout( FlowLayout.LEFT, 3, 0 ) );
        add( new JLabel( "с" ) );
        add( dateFrom );
        add( new JLabel( "по" ) );
        add( dateTo );
    }

    /**
     * Период из полей; даты в нём могут быть null.
     */
    public Period getPeriod() {
        // Each date is read by parsing its field at call time, so invalid text yields null just as
        // an empty field does.
        return new Period( getDateFrom(), getDateTo() );
    }

    public void setPeriod( Period period ) {
        // A null period clears both fields.
        setDateFrom( period == null ? null : period.getDateFrom() );
        setDateTo( period == null ? null : period.getDateTo() );
    }

    public Date getDateFrom() {
        return dateFrom.getDate();
    }

    public Date getDateTo() {
        return dateTo.getDate();
    }

    public void setDateFrom( Date date ) {
        dateFrom.setDate( date );
    }

    public void setDateTo( Date date ) {
        dateTo.setDate( date );
    }

    /**
     * Only the calendar's instant is used; null clears the field.
     */
    public void setDateCalendar1( Calendar calendar ) {
        setDateFrom( calendar == null ? null : calendar.getTime() );
    }

    public void setDateCalendar2( Calendar calendar ) {
        setDateTo( calendar == null ? null : calendar.getTime() );
    }

    /**
     * Начальная дата строкой "дд.мм.гггг"; пустая строка очищает поле.
     */
    public void setDateString1( String date ) {
        // The text is written as given, without parsing; an invalid string is tinted and makes
        // getDateFrom return null.
        dateFrom.text.setText( date == null ? "" : date );
    }

    /**
     * Конечная дата строкой "дд.мм.гггг"; пустая строка очищает поле.
     */
    public void setDateString2( String date ) {
        dateTo.text.setText( date == null ? "" : date );
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        // Passed on to both fields, because disabling a JPanel does not disable the components
        // inside it.
        dateFrom.setEnabled( enabled );
        dateTo.setEnabled( enabled );
    }

    /**
     * Поле даты с кнопкой календаря.
     */
    private static class DateField extends JPanel {

        private final BGTextField text = new BGTextField( 8 );
        private final BGButton button = new BGButton( "..." );

        DateField() {
            super( new FlowLayout( FlowLayout.LEFT, 1, 0 ) );
            text.setHorizontalAlignment( SwingConstants.CENTER );
            text.setMinimumSize( text.getPreferredSize() );
            button.setMargin( new Insets( 0, 2, 0, 2 ) );
            // Not focusable, so clicking it leaves the keyboard focus where it was.
            button.setFocusable( false );
            button.setToolTipText( "Выбрать дату в календаре" );
            button.addActionListener( e -> showCalendar() );
            // неверная дата подсвечивается, getDate() для неё даёт null
            text.getDocument().addDocumentListener( new DocumentListener() {
                @Override
                public void insertUpdate( DocumentEvent e ) {
                    check();
                }

                @Override
                public void removeUpdate( DocumentEvent e ) {
                    check();
                }

                @Override
                public void changedUpdate( DocumentEvent e ) {
                }
            } );
            add( text );
            add( button );
        }

        Date getDate() {
            String value = text.getText().trim();
            // Empty or blank text means no date, that is, an open end of the period.
            if( value.isEmpty() ) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat( DATE_PATTERN );
            // Non-lenient parsing rejects out-of-range values, such as day 31 in a 30-day month,
            // instead of rolling them into the next month.
            format.setLenient( false );
            ParsePosition position = new ParsePosition( 0 );
            Date date = format.parse( value, position );
            // The whole text must be consumed: a valid date followed by extra characters gives
            // null. A failed parse leaves the index at 0, which also gives null.
            return position.getIndex() == value.length() ? date : null;
        }

        void setDate( Date date ) {
            // Formats with the same pattern that getDate parses, so the written text reads back to
            // the same day.
            text.setText( date == null ? "" : new SimpleDateFormat( DATE_PATTERN ).format( date ) );
        }

        @Override
        public void setEnabled( boolean enabled ) {
            super.setEnabled( enabled );
            text.setEnabled( enabled );
            button.setEnabled( enabled );
        }

        private void check() {
            // Empty text counts as valid, because it stands for an unset date.
            boolean valid = text.getText().trim().isEmpty() || getDate() != null;
            // Invalid text gets a light red background; valid text returns to the look-and-feel
            // default.
            text.setBackground( valid ? UIManager.getColor( "TextField.background" ) : new Color( 255, 220, 220 ) );
        }

        private void showCalendar() {
            // Each click builds a new calendar and a new popup.
            CalendarPanel calendarPanel = new CalendarPanel();
            Date date = getDate();
            // With empty or invalid text, the calendar keeps its own initial state.
            if( date != null ) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime( date );
                calendarPanel.setCalendar( calendar );
            }
            JPopupMenu popup = new JPopupMenu();
            calendarPanel.addPropertyChangeListener( "updateCalendar", e -> {
                Calendar calendar = calendarPanel.getCalendar();
                // A null calendar clears the field; setDate changes the text, and the document
                // listener re-checks it.
                setDate( calendar == null ? null : calendar.getTime() );
                popup.setVisible( false );
            } );
            popup.add( calendarPanel );
            // The popup opens just below the text field, aligned with its left edge.
            popup.show( text, 0, text.getHeight() );
        }
    }
}
