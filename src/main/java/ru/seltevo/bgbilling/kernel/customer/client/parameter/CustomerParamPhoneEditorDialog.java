/*
 * Edits a customer's list of phone numbers, each with a comment, in a table. The rows are loaded
 * from the JSON objects held in the dialog data, read from their "value" and "name" fields. On
 * apply, the rows are checked to have 11 digits each and sent back to
 * CustomerParamPanel.updateCustomerContact as a JSON array in the same shape.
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
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneTableCellEditor;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneToolBar;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;

public class CustomerParamPhoneEditorDialog extends BGEditorDialog<CustomerParamEditorData>
{
	private static final int FONT_SIZE = 14;
	
	/**
	 * The table and the toolbar share this model, so rows added or removed from the toolbar are
	 * the rows that doApply reads.
	 */
	private ParamPhoneTableModel tableModel = new ParamPhoneTableModel();
	private BGUTable table = new BGUTable(tableModel) ;
	private ParamPhoneToolBar toolBar = new ParamPhoneToolBar(table, tableModel);
	
	private ParamPhoneTableCellEditor cellEditor;

	public CustomerParamPhoneEditorDialog(String title, CustomerParamEditorData data, String formats )
	{
		super(title, data);
		
		this.cellEditor = new ParamPhoneTableCellEditor(table, FONT_SIZE, 11, formats);
	}

	@Override
	public void doDialogPanel()
	{
		// The phone editor is registered for the class of column 0, so it applies to every column
		// of that class.
		table.setDefaultEditor(table.getColumnClass(0), cellEditor);
		table.setRowHeight(22);
		table.setFont(new Font(Font.DIALOG, Font.PLAIN, FONT_SIZE));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	
		panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(toolBar, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		
		// The model is cleared before loading, so running this again does not duplicate rows.
		tableModel.deleteRows();
		data.getData().forEach(a -> tableModel.addRow(new ParamPhoneData(((JSONObject)a).optString("value"), ((JSONObject)a).optString("name"))));
	}

	@Override
	public boolean doApply() throws Exception
	{
		// Commits any cell still being edited; otherwise the last typed value would be missing
		// from getRows().
		table.stopEditing();
		
		// Only digits are counted. For example, "+7 (912) 345-67-89" keeps 79123456789, which is
		// 11 digits and passes, while "912-345-67-89" keeps 10 and fails. An empty table passes
		// and sends an empty array.
		if(tableModel.getRows().stream().anyMatch(a -> a.getPhone().replaceAll("[^0-9]", "").length() != 11))
		{
			ClientUtils.showErrorMessageDialog("Длина номера должна быть 11 цифр");
		    return false;
		}

		// Phone entries are sent in the same value/name shape that the dialog reads.
		JSONArray phones = new JSONArray();
		tableModel.getRows().forEach(a -> 
		{
			JSONObject phone = new JSONObject();
			phone.put("value", a.getPhone());
			phone.put("name", a.getComment());
			phones.put(phone);
		});
		
		// updateCustomerContact catches and shows its own errors and returns nothing, so doApply
		// returns true once the length check passes.
		data.customerParamPanel.updateCustomerContact(data.contactType, phones);

		return true;
	}
}
