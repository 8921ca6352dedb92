/*
 * Right-aligned numeric cell renderer built on one DecimalFormat, chosen by a factory: two
 * decimals or whole numbers. Numbers are formatted directly. Strings are parsed as BigDecimal
 * first, and if parsing fails the text is shown as it is.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Число, выровненное вправо: с двумя знаками после точки (DEFAULT) или целое (INTEGER).
 * Строка, похожая на число, тоже форматируется; прочие значения показываются как есть.
 */
public class DecimalTableCellRenderer extends DefaultTableCellRenderer {

    private final DecimalFormat format;

    private DecimalTableCellRenderer( String pattern ) {
        // ROOT symbols keep the decimal separator a dot whatever the user's locale is.
        format = new DecimalFormat( pattern, DecimalFormatSymbols.getInstance( Locale.ROOT ) );
        // HALF_UP rounds ties upward: " 2.345 " becomes "2.35" under DEFAULT, where the default
        // HALF_EVEN would give "2.34". Under INTEGER, 7.5 becomes "8".
        format.setRoundingMode( RoundingMode.HALF_UP );
        setHorizontalAlignment( SwingConstants.RIGHT );
    }

    /**
     * Сумма: два знака после точки.
     */
    public static DecimalTableCellRenderer DEFAULT() {
        return new DecimalTableCellRenderer( "0.00" );
    }

    /**
     * Целое число.
     */
    public static DecimalTableCellRenderer INTEGER() {
        return new DecimalTableCellRenderer( "0" );
    }

    @Override
    protected void setValue( Object value ) {
        if( value instanceof Number ) {
            setText( format.format( value ) );
        }
        else if( value instanceof String ) {
            try {
                // Trimming is needed because BigDecimal rejects surrounding spaces. Text such as
                // "n/a" throws NumberFormatException and is shown unchanged.
                setText( format.format( new BigDecimal( ((String)value).trim() ) ) );
            }
            catch( NumberFormatException e ) {
                setText( (String)value );
            }
        }
        else {
            setText( value == null ? "" : value.toString() );
        }
    }
}
