/*
 * Integer field guarded two ways. IntFilter refuses any edit whose result is not an int, and
 * allows a lone minus only when minValue is negative. On focus loss the text is rewritten to
 * getValue, which clamps to minValue and maxValue. Bounds apply only there and in getValue, not
 * while typing.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле ввода целого числа: принимает только цифры (и минус, если допустимы отрицательные
 * значения); при уходе фокуса значение приводится к границам setMinValue/setMaxValue.
 */
public class IntTextField extends JTextField {

    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;

    public IntTextField() {
        this( 4 );
    }

    public IntTextField( int columns ) {
        super( columns );
        init();
    }

    private void init() {
        ((AbstractDocument)getDocument()).setDocumentFilter( new IntFilter() );
        addFocusListener( new FocusAdapter() {
            @Override
            public void focusLost( FocusEvent e ) {
                String text = getText();
                // Empty text and a lone minus are left as they are; otherwise "007" becomes "7",
                // and with maxValue 100, "150" becomes "100".
                if( !text.isEmpty() && !"-".equals( text ) ) {
                    int value = getValue();
                    if( !String.valueOf( value ).equals( text ) ) {
                        setText( String.valueOf( value ) );
                    }
                }
            }
        } );
    }

    /**
     * Поле не сжимается уже своей ширины в колонках.
     */
    @Override
    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    public void setMinValue( int minValue ) {
        this.minValue = minValue;
    }

    public void setMaxValue( int maxValue ) {
        this.maxValue = maxValue;
    }

    /**
     * Введённое число в пределах границ; пустое поле даёт 0, взятый в тех же границах.
     */
    public int getValue() {
        String text = getText().trim();
        // An empty field counts as 0 and is clamped too, so with minValue 1 it reads as 1.
        long value = text.isEmpty() || "-".equals( text ) ? 0 : Long.parseLong( text );
        return (int)Math.max( minValue, Math.min( maxValue, value ) );
    }

    /**
     * Пропускает в документ только запись целого числа.
     */
    private class IntFilter extends DocumentFilter {

        @Override
        public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr ) throws BadLocationException {
            replace( fb, offset, 0, text, attr );
        }

        @Override
        public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
            String current = fb.getDocument().getText( 0, fb.getDocument().getLength() );
            String result = current.substring( 0, offset ) + (text == null ? "" : text) + current.substring( offset + length );
            if( isValid( result ) ) {
                fb.replace( offset, length, text, attrs );
            }
        }

        @Override
        public void remove( FilterBypass fb, int offset, int length ) throws BadLocationException {
            // Deletions pass through the same check as inserts, so every edit is validated.
            replace( fb, offset, length, "", null );
        }

        private boolean isValid( String text ) {
            // The minus is stripped only when negatives are allowed; otherwise it stays among the
            // digits and fails the digit test.
            String digits = text.startsWith( "-" ) && minValue < 0 ? text.substring( 1 ) : text;
            if( digits.isEmpty() ) {
                return true;
            }
            // An int has at most ten digits, so longer input is refused before Long.parseLong
            // could overflow. Ten digits can still exceed the range, as "2147483648" does, and the
            // range check refuses that.
            if( digits.length() > 10 || !digits.chars().allMatch( Character::isDigit ) ) {
                return false;
            }
            long value = Long.parseLong( text );
            return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
        }
    }
}
