/*
 * Edits an email-type contract parameter as a table of address and name rows. doDialogPanel lays
 * out a title, a toolbar and the table, loads the current contacts from the dialog data's cached
 * value or else from the contract service, and appends one blank row. doApply validates the table,
 * commits any open cell edit and rebuilds the contact list from the table model. Depending on the
 * entity type, it then either saves the list on the server and publishes refresh events, or stores
 * it back into the dialog data's value.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JTable;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.event.UpdateContractEmailEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

public class ContractParamEmailEditorDialog
        extends BGEditorDialog<ContractParamEditorData> {

    /**
     * The same point size is used for the table font and for the cell editor, so edited text
     * matches displayed text.
     */
    private static final int FONT_SIZE = 14;

    private ParamEmailTableModel tableModel = new ParamEmailTableModel();
    private BGUTable table = new BGUTable(tableModel);
    private ParamEmailToolBar toolBar = new ParamEmailToolBar(table, tableModel);

    private ParamEmailTableCellEditor cellEditor = new ParamEmailTableCellEditor(table, FONT_SIZE);


    public ContractParamEmailEditorDialog(String title, ContractParamEditorData data) {
        super(title, data);
    }

    @Override
    public void doDialogPanel() {

        // Binds the custom editor to whatever class column 0 reports, so cells of that class are
        // edited through it.
        table.setDefaultEditor(table.getColumnClass(0), cellEditor);
        table.setRowHeight(22);
        table.setFont(new Font("Dialog", Font.PLAIN, FONT_SIZE));
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        panel.add(new BGTitleLabel(data.parameterTitle),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));


        // Clearing first means that rebuilding the panel does not keep rows from an earlier load.
        tableModel.deleteRows();
        try {
            // A non-null cached value takes precedence over a server request.
            EntityAttrEmail attrEmail = (data.value != null) ? (EntityAttrEmail) data.value :
                    (EntityAttrEmail) data.clientContext.getWebService(ContractService.class, 0)
                            .contractParameterGet(data.contractId, data.parameterId);

            if (attrEmail != null) {
                // Names are trimmed when rows are built; addresses are passed through unchanged.
                attrEmail.getContactList().forEach(
                        a -> tableModel.addRow(new ParamEmailData(a.getAddress(), a.getName().trim())));
            }
            // empty row for entering a new address
            tableModel.addRow(new ParamEmailData("", ""));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public boolean doApply()
            throws Exception {
        if (!ParamEmailUtils.inspectionEmail(table)) {
            return false;
        }

        // Stops the active edit so text still being typed reaches the model before its rows are
        // read below.
        cellEditor.stopCellEditing();

        EntityAttrEmail attrEmail = new EntityAttrEmail(data.contractId, data.parameterId);
        // Each row becomes a contact; addContact takes the name first, while the rows store the
        // email first.
        tableModel.getRows().forEach(a -> attrEmail.addContact(
                a.getName(), a.getEmail()
        ));

        switch (data.entityType) {
            case CONTRACT_PARAMETER:
                data.clientContext.getWebService(ContractService.class, 0)
					.contractParameterEmailUpdate(data.contractId, attrEmail);

                EventBus.publish( new UpdateContractTreeEvent(0, data.contractId) );
                EventBus.publish( new UpdateContractEmailEvent(data.contractId, data.parameterId) );
                break;
            case  NEW_CONTRACT_PARAMETER:
                // A parameter with no contacts is stored as null rather than as an empty
                // attribute. Entity types not matched here save nothing, yet the method still
                // returns true.
                data.value = (attrEmail.getContactList().isEmpty()) ? null : attrEmail;
                break;
        }
        return true;
    }

}
