package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Кнопки таблицы банковских реквизитов: добавить пустую строку (с новым uuid), удалить выбранную.
 */
public class ParamBankToolBar
    extends JToolBar {

    public ParamBankToolBar( BGUTable table, ParamBankTableModel model ) {
        setFloatable( false );
        JButton add = new JButton( "Добавить" );
        add.addActionListener( e -> {
            stopEditing( table );
            model.addRow( new ParamBankData( UUID.randomUUID().toString(), "", "", "", "" ) );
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
