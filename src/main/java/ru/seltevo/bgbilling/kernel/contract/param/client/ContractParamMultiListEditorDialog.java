/*
 * Edits a multi-select list parameter: the user ticks directory values and may add free-text
 * values separated by ";". doDialogPanel loads the directory items and the current value, taking
 * it from the server for a contract parameter and from the dialog data otherwise. It shows ticked
 * and in-use items and puts the stored custom titles into the text field. doApply collects the
 * ticked items plus the split custom text into one EntityAttrMultiList, then saves it for a
 * contract parameter or stores it in the dialog data for a new one.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

public class ContractParamMultiListEditorDialog extends BGEditorDialog<ContractParamEditorData> {

	private JTextField customValueField = new JTextField();
	private BGControlPanelListSelect valuesList = new BGControlPanelListSelect(0, 0);
	private JCheckBox customValueCheckBox = new JCheckBox("Пользовательские значения (через \";\" ):");

	public ContractParamMultiListEditorDialog(String title, ContractParamEditorData data) {
		super(title, data);
	}

	@Override
	public void doDialogPanel() {
		Dimension dimension = new Dimension(700, 300);
		valuesList.setMinimumSize(dimension);
		valuesList.setPreferredSize(dimension);
		
		panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(valuesList, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), 0, 0));
		panel.add(customValueCheckBox, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(customValueField, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		customValueField.setEnabled(false);
		// The listener inverts the field's current state rather than copying the checkbox, so the
		// two stay in step only because the end of doDialogPanel sets them consistently.
		customValueCheckBox.addActionListener(e -> customValueField.setEnabled(!customValueField.isEnabled()));
 
		try {
		    List<ContractParameterMultiListItem> items = data.clientContext.getWebService(ContractParameterService.class)
				.contractParameterMultiListItemList(data.parameterId);

			EntityAttrMultiList attrMultiList = (EntityAttrMultiList) data.value;

			// For a contract parameter the server value replaces data.value; every other type
			// keeps the cached value, which may be null.
			switch (data.entityType) {
				case CONTRACT_PARAMETER:
					attrMultiList = (EntityAttrMultiList) data.clientContext.getWebService(ContractService.class)
							.contractParameterGet(data.contractId, data.parameterId);
					break;
			}

			// The ids of the stored values decide which items start ticked.
			List<Integer> selectIds = (attrMultiList != null) ?
                    attrMultiList.getValueList().stream().map(a -> a.getId()).toList() : new ArrayList<>();

            DefaultListModel<BGUListItem> model = valuesList.getListModel();
			model.clear();
			items.forEach(a -> {
					BGUListItem listItem = new BGUListItem(a.getId(), a.getGuiTitle(), selectIds.contains(a.getId()));
					// An item no longer in use is still shown when it is part of the stored value.
					if (listItem.isSelected() || a.isInUse())
						model.addElement(listItem);
			});

			// custom values are stored with negative ids
			customValueField.setText((attrMultiList != null) ?
                    Utils.toString(attrMultiList.getValueList().stream().filter(a -> a.getId() < 0).map(a -> a.getTitle()).toList(), ";") : "");

		}catch (Exception ex){
			ClientUtils.showErrorMessageDialog(ex);
		}

		// Runs even after a load error, so the checkbox and field reflect whatever text the field
		// holds.
		boolean hasCustomValues = Utils.notEmptyString(customValueField.getText());
		customValueCheckBox.setSelected(hasCustomValues);
		customValueField.setEnabled(hasCustomValues);
	}
	
	@Override
	public boolean doApply() throws Exception {
		ListModel<BGUListItem> listModel = valuesList.getList().getModel();

		// A field holding only spaces counts as empty.
		if (customValueCheckBox.isSelected() & customValueField.getText().trim().equals("")) {
			ClientUtils.showErrorMessageDialog("Ввведите значение!");
			return false;
		}

		List<IdTitle> listValues = new ArrayList<>();

		if (listModel != null) {
			for (int i = 0; i < listModel.getSize(); i++) {
				BGUListItem item = listModel.getElementAt(i);
				// Only items flagged as selected are kept, with their ids and titles.
				if (item.isSelected()) {
					listValues.add(new IdTitle(item.getId(), item.getTitle()));
				}
			}
		}

		// Custom text is included based on the field's enabled state, not on the checkbox.
		if (customValueField.isEnabled()) {
			// Each ";"-separated piece becomes a value with id -1 and is not trimmed: "a; b"
			// yields "a" and " b".
			List.of(customValueField.getText().split(";")).forEach( a ->
					listValues.add(new IdTitle(-1, a))
			);
		}

		// The display string joins every title with "; ", listing ticked values first and custom
		// ones after.
		EntityAttrMultiList entityAttrMultiList = new EntityAttrMultiList(data.contractId, data.parameterId,
				listValues.stream().map(IdTitle::getTitle).collect(Collectors.joining("; ")),
				listValues);

		switch (data.entityType) {
			case CONTRACT_PARAMETER:
				data.clientContext.getWebService(ContractService.class, 0)
                        .contractParameterMultiListUpdate(data.contractId, entityAttrMultiList);
				EventBus.publish( new UpdateContractTreeEvent(0, data.contractId) );
				break;
			case NEW_CONTRACT_PARAMETER:
				data.value = entityAttrMultiList;
				break;
		}
		// The field is cleared only after the update went through, so a failed update keeps the
		// typed custom text.
		customValueField.setText("");
		return true;
	}
}
