/*
 * Shows a customer's e-mail contacts in an editable table and sends the edited list back to the
 * customer parameter panel for the dialog's contact type. doDialogPanel installs a custom cell
 * editor, lays out the title, toolbar and scrolled table, and loads one row for each entry's
 * "value" and "name". doApply first validates the table through ParamEmailUtils.inspectionEmail
 * and returns false when the check fails. When it passes, doApply rebuilds a JSON array from the
 * rows and calls updateCustomerContact.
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
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailTableCellEditor;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailToolBar;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;

public class CustomerParamEmailEditorDialog
    extends BGEditorDialog<CustomerParamEditorData>
{
    private static final int FONT_SIZE = 14;

    private ParamEmailTableModel tableModel;
    private BGUTable table;
    private ParamEmailToolBar toolBar;
    private ParamEmailTableCellEditor cellEditor;

    public CustomerParamEmailEditorDialog( String title, CustomerParamEditorData data )
    {
        super( title, data );
        this.tableModel = new ParamEmailTableModel();
        this.table = new BGUTable( tableModel );
        this.toolBar = new ParamEmailToolBar( table, tableModel );
        // The editor is built with the same font size as the table, so cells keep the same text
        // size while being edited.
        this.cellEditor = new ParamEmailTableCellEditor( table, FONT_SIZE );
    }

    @Override
    public void doDialogPanel()
    {
        // setDefaultEditor works by column class, so this editor serves every column whose class
        // matches column 0, not only column 0.
        table.setDefaultEditor( table.getColumnClass( 0 ), cellEditor );
        table.setRowHeight( 22 );
        table.setFont( new Font( "Dialog", Font.PLAIN, FONT_SIZE ) );
        table.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );

        panel.add( new BGTitleLabel( data.parameterTitle ),  new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        panel.add( toolBar, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( BGSwingUtilites.wrapScrollPane( table, 700, 300 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        tableModel.deleteRows();
        // Each item is cast to JSONObject, so an entry of any other kind raises ClassCastException
        // here. Missing keys become empty strings.
        data.getData().forEach( item -> tableModel.addRow( new ParamEmailData( ((JSONObject) item).optString( "value" ), ((JSONObject) item).optString( "name" ) ) ) );
    }

    @Override
    public boolean doApply() throws Exception
    {
        if( !ParamEmailUtils.inspectionEmail( table ) )
            return false;

        // The open edit is already committed by inspectionEmail, before the check; this call
        // finds no edit left.
        cellEditor.stopCellEditing();

        final JSONArray emails = new JSONArray();
        tableModel.getRows().forEach( row -> {
            JSONObject email = new JSONObject();
            // The "value" and "name" keys mirror those read when loading, so a saved entry reloads
            // into the same columns.
            email.put( "value", row.getEmail() );
            email.put( "name", row.getName() );
            emails.put( email );
        } );

        data.customerParamPanel.updateCustomerContact( data.contactType, emails );
        return true;
    }
}
