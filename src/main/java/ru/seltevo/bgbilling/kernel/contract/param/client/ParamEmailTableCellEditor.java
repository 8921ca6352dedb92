/*
 * Swing cell editor for the e-mail table: a plain text field in the Dialog font at the given size
 * that opens on a single click.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Правка ячейки таблицы адресов e-mail полем ввода шрифтом размера fontSize.
 */
public class ParamEmailTableCellEditor
    extends DefaultCellEditor {

    public ParamEmailTableCellEditor( BGUTable table, int fontSize ) {
        super( new JTextField() );
        getComponent().setFont( new Font( "Dialog", Font.PLAIN, fontSize ) );
        // One click starts editing instead of the DefaultCellEditor default of two for text
        // fields.
        setClickCountToStart( 1 );
    }
}
