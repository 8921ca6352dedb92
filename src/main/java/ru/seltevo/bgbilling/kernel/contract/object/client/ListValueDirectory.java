/*
 * Lets the user browse and maintain the values of list-type parameters: the upper pane lists the
 * parameters, and the lower pane lists the values of the selected one beside a vertical
 * new/edit/delete toolbar. setData fills the parameter list from ContractObjectService. Each
 * settled selection change calls showValues, which reloads or clears the value list. Toolbar
 * buttons and mouse clicks on values go through actionPerformed, which opens ListValueEditor or
 * deletes. After a successful save or delete, the values of the still-selected parameter are
 * fetched again.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;

public class ListValueDirectory extends BGPanel implements ActionListener {

	private BGUList<BGUListItem> paramList = new BGUList<BGUListItem>();
	private BGUList<BGUListItem> valuesList = new BGUList<BGUListItem>();

	/**
	 * Created on first use by getContractObjectService and reused afterwards.
	 */
	private ContractObjectService contractObjectService;

	public ListValueDirectory() {
		jbInit();
		ClientUtils.addShowCodeListener(valuesList);
	}

	private void jbInit() {

		BGDialogToolBar toolBar = new BGDialogToolBar();
		// The panel itself receives the toolbar commands "newItem", "editItem" and "deleteItem",
		// which actionPerformed compares against.
		toolBar.setDefaultButtons(this);
		toolBar.setToolBar(new String[] {"newItem", "editItem", "deleteItem"});
		toolBar.setFloatable(false);
        toolBar.setOrientation(BGDialogToolBar.VERTICAL);

		JPanel paramViewer = new JPanel(new GridBagLayout());
		paramViewer.add(toolBar, 		new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 		new Insets(0, 0, 0, 0), 0, 0));
		paramViewer.add(new JScrollPane(valuesList), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 	new Insets(5, 5, 5, 5), 0, 0));

		BGSplitPaneNoBorder mainSplit = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, getParamPanel(), paramViewer, 500L);

		setLayout(new GridBagLayout());
		add(mainSplit, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		paramList.getSelectionModel().addListSelectionListener(event -> {
			// Skips intermediate events while a selection is still changing, so values are fetched
			// once per final selection.
			if (!event.getValueIsAdjusting()) {
				showValues();
			}
		});

		// Sends the handled mouse click through the same "editItem" command as the toolbar, so it
		// opens the editor for the selected value.
		BGSwingUtilites.handleLDMouseClicked(valuesList, e -> actionPerformed(new ActionEvent(ListValueDirectory.this,
				0, "editItem")));
	}

	private JPanel getParamPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel("Параметры: "),			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 		new Insets(5, 5, 0, 0), 0, 0));
		panel.add(new JScrollPane(paramList),			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 	new Insets(3, 0, 0, 0), 0, 0));

		return panel;
	}

	@Override
	public void setData() throws Exception {
	    // The local list shadows the field, hence this.paramList on the next statement; each
	    // parameter becomes one BGUListItem.
	    List<ObjectParameterGroupAttr> paramList = getContractObjectService().getListParameters();
	    this.paramList.setData(paramList.stream()
            .map(item -> new BGUListItem(item))
            .toList());
	}

	/**
	 * A service failure is shown in a dialog and leaves the previously shown values in place.
	 */
	private void showValues() {
	    paramList.optSelectedValue().ifPresentOrElse(item -> {
	        try {
	            List<ListValue> values = getContractObjectService().getValuesForListParameter(item.getId());

	            valuesList.setData(values.stream()
	                .map(value -> new BGUListItem(value))
	                .toList());
	        } catch (Exception ex) {
	            ClientUtils.showErrorMessageDialog(ex);
	        }
	    }, () -> {
	        valuesList.setData(Collections.emptyList());
	    });
	}

	private void deleteValue() {
		// With no selected value the id becomes -1, and the > 0 test then skips both the
		// confirmation and the service call.
		int valueId = valuesList.optSelectedValue()
		    .map(item -> item.getId())
		    .orElse(-1);
		if (valueId > 0 && ClientUtils.confirmDelete("значение")) {
			try {
				getContractObjectService().deleteListParameterValue(valueId);
				showValues();
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (command != null) {
			if (command.equals("newItem")) {
			    paramList.optSelectedValue().ifPresentOrElse(param -> {
			        // A new value starts with id 0 and an empty title, tied to the selected
			        // parameter.
			        new ListValueEditor("Новое значение списка", new ListValue(0, "").setParamId(param.getId())).open();
			    }, () -> {
			        ClientUtils.showMessageDialog("Выберите параметр");
			    });
			}

			if (command.equals("editItem")) {
			    valuesList.optSelectedValue().ifPresentOrElse(item -> {
			        // The dialog copy carries only the value's id and title; the parameter id is
			        // read again from the current parameter selection on save.
			        new ListValueEditor("Редактирование значения списка", new ListValue(item.getId(), item.getTitle())).open();
			    }, () -> {
			        ClientUtils.showErrorMessageDialog("Выберите значение!");
			    });
			} else if (command.equals("deleteItem")) {
				deleteValue();
			}
		}
	}

    private ContractObjectService getContractObjectService() {
		if (contractObjectService == null) {
			contractObjectService = getContext()
					.getWebService(ContractObjectService.class, 0);
		}
		return contractObjectService;
	}

    /**
     * Edits one value's title in a dialog; saving sends the dialog data's id (0 for a new value)
     * together with the selected parameter's id to updateListParameterValue.
     */
    class ListValueEditor extends BGEditorDialog<ListValue> {
		private BGTextField valueTitle_TF = new BGTextField(40);

		public ListValueEditor(String title, ListValue data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			addFieldV("Значение: ", valueTitle_TF);
			valueTitle_TF.setText(data.getTitle());
		}

		@Override
		public boolean doApply() throws Exception {
			// The live selection is used, so changing the parameter while the dialog is open
			// attaches the value to the newly selected one.
			int paramId = paramList.optSelectedValue()
			    .map(item -> item.getId())
			    .orElse(-1);
			if (paramId < 0) {
			    ClientUtils.showErrorMessageDialog("Выберите параметр!");
			    return false;
			}
			String title = valueTitle_TF.getText();
			if (Utils.isBlankString(title)) {
				ClientUtils.showErrorMessageDialog("Введите значение!");
				return false;
			}
			try {
			    ListValue value = new ListValue(data.getId(), title).setParamId(paramId);
			    getContractObjectService().updateListParameterValue(value);
                showValues();
                return true;
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
                return false;
            }
	    }
	}

}
