/*
 * Loads the change history of one customer field from the customer service and shows it in a
 * table, inside a dialog with a single close button. The constructor does all the work. On success
 * it shows the dialog and disposes it once it is closed; on failure it only shows the error.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * История изменений поля клиента fieldKey (последние RECORD_COUNT записей, новые первыми).
 * Конструктор показывает модальный диалог и возвращается после его закрытия.
 */
public class CustomerParamHistoryDialog {

    private static final int RECORD_COUNT = 50;

    private final HistoryTableModel model = new HistoryTableModel();

    public CustomerParamHistoryDialog( String title, String fieldKey, CustomerParamPanel customerParamPanel ) {
        try {
            // RECORD_COUNT is passed to the service as the number of records to return.
            JSONArray history = new JSONArray( customerParamPanel.getCustomerService()
                .customerParameterHistory( customerParamPanel.getContext().getCustomerId(), fieldKey, RECORD_COUNT ) );
            List<JSONObject> rows = new ArrayList<>();
            // Each element is cast to JSONObject. An element of another type throws here and ends
            // up in the catch below.
            history.forEach( item -> rows.add( (JSONObject)item ) );
            model.setData( rows );
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
            // Any failure while loading reports the error and returns before a dialog is built.
            return;
        }
        JButton closeButton = new JButton( "Закрыть" );
        BGOptionPane optionPane = new BGOptionPane( BGSwingUtilites.wrapScrollPane( new BGUTable( model ), 600, 300 ),
                                                    "История изменений: " + title, new JButton[] { closeButton } );
        // The close button only hides the dialog, which lets setVisible(true) below return;
        // dispose then frees the window.
        closeButton.addActionListener( e -> optionPane.getDialog().setVisible( false ) );
        optionPane.getDialog().setVisible( true );
        optionPane.getDialog().dispose();
    }

    private static class HistoryTableModel
        extends BGTableModel<JSONObject> {

        HistoryTableModel() {
            super( CustomerParamHistoryDialog.class.getName() );
        }

        @Override
        protected void initColumns() {
            // The column identifiers are the JSON keys of a history record, and getValue reads
            // them back.
            addColumn( "Дата", 140, 140, 140, "date", false );
            addColumn( "Пользователь", 100, 100, -1, "user", false );
            addColumn( "Значение", 300, 100, -1, "value", false );
        }

        @Override
        public Object getValue( JSONObject row, int column ) {
            // optString gives empty text for a missing key, so incomplete records show blank cells
            // instead of failing.
            return row.optString( getIdentifier( column ) );
        }
    }
}
