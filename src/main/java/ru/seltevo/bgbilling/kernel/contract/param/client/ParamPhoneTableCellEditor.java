package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Правка номера телефона полем ввода шрифтом размера fontSize. Номер из digitCount цифр
 * оформляется по первому подходящему из форматов formats (через ";"): в формате # - любая
 * цифра, другие цифры должны совпасть с цифрами номера, прочие знаки переносятся как есть;
 * например "89123456789" по формату "8 (###) ###-##-##" - "8 (912) 345-67-89". Иной номер
 * остаётся как введён.
 */
public class ParamPhoneTableCellEditor
    extends DefaultCellEditor {

    private final int digitCount;
    private final String[] formats;

    public ParamPhoneTableCellEditor( BGUTable table, int fontSize, int digitCount, String formats ) {
        super( new JTextField() );
        this.digitCount = digitCount;
        // With null formats the array is empty, so no number is ever reformatted.
        this.formats = formats == null ? new String[0] : formats.split( ";" );
        getComponent().setFont( new Font( "Dialog", Font.PLAIN, fontSize ) );
        ((JTextField)getComponent()).setToolTipText( formats );
        setClickCountToStart( 1 );
    }

    @Override
    public Object getCellEditorValue() {
        // Formatting runs when editing stops, so the model stores the formatted text rather than
        // what was typed.
        return format( String.valueOf( super.getCellEditorValue() ) );
    }

    private String format( String text ) {
        // Only ASCII digits are counted. Spaces, brackets, "+" and dashes are dropped, so "8 (912)
        // 345-67-89" yields 11 digits.
        String digits = text.replaceAll( "[^0-9]", "" );
        if( digits.length() != digitCount ) {
            return text;
        }
        for( String format : formats ) {
            format = format.trim();
            // A format whose "#" and digit count differs from digitCount is skipped. This keeps
            // the digit index inside digits: "8 (###) ###-##-##" has 1 + 10 = 11.
            if( format.replaceAll( "[^0-9#]", "" ).length() != digitCount ) {
                continue;
            }
            StringBuilder result = new StringBuilder();
            int digit = 0;
            for( char c : format.toCharArray() ) {
                if( c != '#' && !Character.isDigit( c ) ) {
                    result.append( c );
                }
                else if( c == '#' || c == digits.charAt( digit ) ) {
                    result.append( digits.charAt( digit++ ) );
                }
                else {
                    result = null;
                    break;
                }
            }
            if( result != null ) {
                return result.toString();
            }
        }
        // No format matched, so the typed text is kept unchanged.
        return text;
    }
}
