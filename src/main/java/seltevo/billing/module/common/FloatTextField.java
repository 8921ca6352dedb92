/*
 * A document filter checks each insert and replace against NUMBER on the whole resulting text and
 * drops edits that fail. Removals are not filtered.
 */
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Поле ввода дробного числа: цифры, минус в начале и одна точка; запятая заменяется точкой,
 * пробелы отбрасываются.
 */
public class FloatTextField extends JTextField {

    /**
     * Every part is optional, so half-typed values such as "", "-", "." or "12." pass, while
     * "1.2.3" or "1-2" do not.
     */
    private static final Pattern NUMBER = Pattern.compile( "-?\\d*\\.?\\d*" );

    public FloatTextField() {
        this( 4 );
    }

    public FloatTextField( int columns ) {
        super( columns );
        init();
    }

    /**
     * Поле не сжимается уже своей ширины в колонках.
     */
    @Override
    public Dimension getMinimumSize() {
        // Until a minimum size is set, layouts that shrink components to their minimum size still
        // give this field its full column width.
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    private void init() {
        ((AbstractDocument)getDocument()).setDocumentFilter( new DocumentFilter() {
            @Override
            public void insertString( FilterBypass fb, int offset, String text, AttributeSet attr ) throws BadLocationException {
                // Inserts go through replace with length 0, so both share one check.
                replace( fb, offset, 0, text, attr );
            }

            @Override
            public void replace( FilterBypass fb, int offset, int length, String text, AttributeSet attrs ) throws BadLocationException {
                // Pasted "1 234,5" becomes "1234.5" before the check; no-break spaces are removed
                // too.
                String insert = text == null ? "" : text.replace( ',', '.' ).replaceAll( "[\\s\\u00A0]", "" );
                String current = fb.getDocument().getText( 0, fb.getDocument().getLength() );
                String result = current.substring( 0, offset ) + insert + current.substring( offset + length );
                if( NUMBER.matcher( result ).matches() ) {
                    fb.replace( offset, length, insert, attrs );
                }
            }
        } );
    }
}
