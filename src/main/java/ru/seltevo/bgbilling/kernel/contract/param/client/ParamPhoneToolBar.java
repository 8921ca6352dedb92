package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Кнопки таблицы телефонов: добавить пустую строку, удалить выбранную.
 */
public class ParamPhoneToolBar
    extends JToolBar {

    public ParamPhoneToolBar( BGUTable table, ParamPhoneTableModel model ) {
        setFloatable( false );
        JButton add = new JButton( "Добавить" );
        add.addActionListener( e -> {
            stopEditing( table );
            model.addRow( new ParamPhoneData( "", "" ) );
        } );
        JButton delete = new JButton( "Удалить" );
        delete.addActionListener( e -> {
            stopEditing( table );
            int row = table.getSelectedRow();
            if( row >= 0 ) {
                model.deleteRow( table.convertRowIndexToModel( row ) );
            }
        } );
        add( add );
        add( delete );
    }

    private static void stopEditing( BGUTable table ) {
        if( table.getCellEditor() != null ) {
            table.getCellEditor().stopCellEditing();
        }
    }
}
