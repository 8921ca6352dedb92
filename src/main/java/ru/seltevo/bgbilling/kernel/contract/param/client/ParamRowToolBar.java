/*
 * Non-floating tool bar with two buttons working on a ParamRowTableModel: Add appends a row built
 * by the supplier, and Delete removes the row selected in the table.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Кнопки таблицы строк параметра: добавить пустую строку, удалить выбранную.
 */
public class ParamRowToolBar<T>
    extends JToolBar {

    public ParamRowToolBar( BGUTable table, ParamRowTableModel<T> model, Supplier<T> emptyRow ) {
        setFloatable( false );
        JButton add = new JButton( "Добавить" );
        add.addActionListener( e -> {
            // Ends an open cell edit first so its text is stored before the rows change.
            table.stopEditing();
            model.addRow( emptyRow.get() );
        } );
        JButton delete = new JButton( "Удалить" );
        delete.addActionListener( e -> {
            table.stopEditing();
            // -1 means nothing is selected, and then nothing is deleted; the view index is
            // converted because a sorted view can order rows differently from the model.
            int row = table.getSelectedRow();
            if( row >= 0 ) {
                model.deleteRow( table.convertRowIndexToModel( row ) );
            }
        } );
        add( add );
        add( delete );
    }
}
