/*
 * Edits a list-type parameter of a contract or of a contract object. The user either picks a
 * directory value or types a custom value, choosing between them with two radio buttons in one
 * group. doDialogPanel builds a list headed by a "not specified" entry with id -1 and fills it
 * according to the entity type. It then selects the current value and sets the radio buttons and
 * enabled states, where id 0 stands for custom text. doApply turns the chosen option into an
 * EntityAttrList and saves it through the contract or object service, or keeps it in the dialog
 * data for a new contract parameter.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.common.BGBorderFactory;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

public class ContractParamListEditorDialog extends BGEditorDialog<ContractParamEditorData> {
	
	/**
	 * Directory values; enabled only while radioButton1 is chosen.
	 */
	private BGUList<BGUListItem> valuesList = new BGUList<>();
	/**
	 * Custom text; enabled only while radioButton2 is chosen, and disabled at start.
	 */
	private JTextField customValueField = new JTextField();
	private JRadioButton radioButton1 = new JRadioButton("Значение справочника");
	private JRadioButton radioButton2 = new JRadioButton("Пользовательское значение");

	public ContractParamListEditorDialog(String title, ContractParamEditorData data) {
		super(title, data);
	}
	
	@Override
	public void doDialogPanel()
	{
		ButtonGroup buttonGroup = new ButtonGroup();
		customValueField.setEnabled(false);
		valuesList.setBorder(BGBorderFactory.createEmptyBorder());
		panel.add(new BGTitleLabel(data.parameterTitle), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(radioButton1, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(valuesList, 700, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(radioButton2, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(customValueField, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		radioButton1.setSelected(true);
		// Each radio listener sets both controls, leaving exactly one input enabled; the
		// ButtonGroup makes the two buttons exclusive.
		radioButton1.addActionListener(e -> {
			customValueField.setEnabled(false);
			valuesList.setEnabled(true);
		});

		buttonGroup.add(radioButton1);
		radioButton2.addActionListener(e -> {
			customValueField.setEnabled(true);
			valuesList.setEnabled(false);
		});

		buttonGroup.add(radioButton2);

		try{
		    List<BGUListItem> items = new ArrayList<>();
		    // This entry is added before any loaded values, and picking it saves id -1.
		    BGUListItem listItemNo = new BGUListItem(-1, "=== не указано ===");
		    items.add(listItemNo);
		    // Stays -1 when no value is loaded or the entity type matches no case, which later
		    // selects radioButton1.
		    int id = -1;
		    EntityAttrList attrList = null;

		    switch (data.entityType) {
		        case CONTRACT_PARAMETER:
                case  NEW_CONTRACT_PARAMETER:
		            // Contract and new-contract parameters share this path: the cached value comes
		            // first, otherwise the server's stored value is used.
		            attrList = (data.getValue() != null) ? (EntityAttrList)data.getValue() :
                            (EntityAttrList) data.clientContext.getWebService(ContractService.class).
                                    contractParameterGet(data.contractId, data.parameterId);
		            id = (attrList != null) ? attrList.getValue() : -1;
		            final int contractSelectId = id;

                    List<ContractParameterListItem> contractParameterListItems =
                            data.clientContext.getWebService(ContractParameterService.class)
                            .contractParameterListItemList(data.parameterId);
                    // Sorted by title with String.compareTo, so ordering is case-sensitive ("B"
                    // comes before "a").
                    contractParameterListItems.sort((o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));

                    // only values still in use, plus the currently selected one
                    contractParameterListItems.forEach( a -> {
                        BGUListItem listItem = new BGUListItem(a.getId(), a.getGuiTitle(), a.getId() == contractSelectId);
                        if (listItem.isSelected() || a.isInUse())
                            items.add(listItem);
                    });
		        	break;
				// Object parameters list every value from the object service, unsorted and without
				// the in-use filter.
				case OBJECT_PARAMETER:
                    attrList = (data.getValue() != null) ? (EntityAttrList) data.getValue() :
                            (EntityAttrList) data.clientContext.getWebService(ContractObjectService.class)
                                    .objectParameterGet(data.contractId, data.objectId, data.parameterId);
                    id = (attrList != null) ? attrList.getValue() : -1;
                    final int objectSelectId = id;

                    data.clientContext.getWebService(ContractObjectService.class).
                            getValuesForListParameter(data.parameterId).forEach( a ->
                            items.add(new BGUListItem(a.getId(), a.getGuiTitle(), a.getId() == objectSelectId))
                    );
                    break;
			}

			valuesList.setData(items);
			// Selects the first item flagged as selected; when none is flagged, null is passed.
			valuesList.setSelectedValue(items.stream().filter(a -> a.isSelected()).findFirst().orElse(null), true);
			
			// id 0 means a custom value
			(id != 0 ? radioButton1 : radioButton2).setSelected(true);
			// For example, stored id 7 selects radioButton1 with the list active, while stored id
			// 0 selects radioButton2 and enables the text field instead.
			valuesList.setEnabled(id != 0);
			customValueField.setEnabled(id == 0);
			customValueField.setText((attrList != null) ? attrList.getCustomValue() : "");

		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}
	
	@Override
	public boolean doApply() throws Exception {
		// These defaults describe the custom choice, id 0 with an empty title, and are kept when
		// radioButton2 is selected.
		int id = 0;
		String title = "";

		if ( radioButton1.isSelected() ) {
			BGUListItem listItem = valuesList.getSelectedValue();
			if (listItem == null) {
				ClientUtils.showErrorMessageDialog("Выберите значение!");
				return false;
			}

			id = listItem.getId();
			title = listItem.getGuiTitle();
			// Choosing a directory value discards any custom text, so an empty custom value is
			// saved with it.
			customValueField.setText("");
		} else if ( radioButton2.isSelected() &&
				(customValueField.getText().trim().equals("") || customValueField.getText() == null)) {
			ClientUtils.showErrorMessageDialog("Введите свое значение!");
			return false;
		}

		EntityAttrList attrList = new EntityAttrList(data.contractId, data.parameterId, id, title);
		// The trimmed text is stored as the custom value, e.g. "  abc " becomes "abc".
		attrList.setCustomValue(customValueField.getText().trim());

		switch (data.entityType) {
			case CONTRACT_PARAMETER:
				data.clientContext.getWebService(ContractService.class, 0)
                        .contractParameterListUpdate(data.contractId, attrList);
				EventBus.publish( new UpdateContractTreeEvent(0, data.contractId) );
				break;
			case NEW_CONTRACT_PARAMETER:
			    // Picking the "not specified" entry (id -1) leaves a new contract parameter
			    // without a value.
			    data.value = (id < 0)? null : attrList;
			    break;
			case OBJECT_PARAMETER:
				// Object parameters carry the object id as the entity id, while contractId is
				// still passed as the first argument of the update.
				attrList.setEntityId(data.objectId);

				data.clientContext.getWebService(ContractObjectService.class)
                        .objectParameterListUpdate(data.contractId, attrList);
				break;
		}

		return true;
	}
}
