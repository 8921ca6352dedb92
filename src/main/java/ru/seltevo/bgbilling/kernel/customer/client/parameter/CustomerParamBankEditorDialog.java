/*
 * Shows a customer's bank records in an editable table and sends the edited list back to the
 * customer parameter panel. The constructor builds the table model, a table over it and a toolbar
 * that shares both. doDialogPanel lays out the title, the toolbar and the scrolled table, then
 * loads the model from the JSON array in the dialog data. doApply turns the model rows back into
 * JSON objects under the same five keys and hands them to updateCustomerBank.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JTable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankToolBar;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;

public class CustomerParamBankEditorDialog
    extends BGEditorDialog<CustomerParamEditorData>
{
    private static final int FONT_SIZE = 14;

    private ParamBankTableModel tableModel;
    private BGUTable table;
    private ParamBankToolBar toolBar;


    public CustomerParamBankEditorDialog( String title, CustomerParamEditorData data )
    {
        super( title, data );
        this.tableModel = new ParamBankTableModel();
        this.table = new BGUTable( tableModel );
        // The toolbar takes the table and model built just above, so both must exist before it is
        // created.
        this.toolBar = new ParamBankToolBar( table, tableModel );
    }

    @Override
    public void doDialogPanel()
    {
        table.setRowHeight( 22 );
        table.setFont( new Font( "Dialog", Font.PLAIN, FONT_SIZE ) );
        table.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );

        panel.add( new BGTitleLabel( data.parameterTitle ),  new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        panel.add( toolBar, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( table, 700, 300 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // Clearing first leaves the model holding only the rows taken from the data.
        tableModel.deleteRows();
        data.getData().forEach( item -> {
            // Items that are not JSON objects are skipped, and missing keys become empty strings
            // through optString.
            if( item instanceof JSONObject json )
            {
                tableModel.addRow(
                    new ParamBankData( json.optString( "uuid" ), json.optString( "bik" ), json.optString( "name" ), json.optString( "accountR" ), json.optString( "accountC" ) ) );
            }
        } );
    }

    @Override
    public boolean doApply() throws Exception
    {
        // the cell still being typed in is committed before the rows are read
        table.stopEditing();
        final JSONArray banks = new JSONArray();

        tableModel.getRows().forEach( row -> {
            // The keys match those read in doDialogPanel, so a record keeps its uuid and fields
            // through a load and save.
            final JSONObject bank = new JSONObject().put( "uuid", row.getUuid() ).put( "bik", row.getBik() ).put( "name", row.getName() ).put( "accountR", row.getAccountR() )
                .put( "accountC", row.getAccountC() );
            banks.put( bank );
        } );

        this.data.customerParamPanel.updateCustomerBank( banks );
        // No row is checked here, so apply reports success for any table contents.
        return true;
    }
}
