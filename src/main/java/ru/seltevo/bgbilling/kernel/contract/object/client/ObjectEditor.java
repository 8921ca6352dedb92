/*
 * Shows one contract object as a read-only top bar with its title and period, plus tabs for its
 * parameters, status and modules. setData fetches the object by the current contract id and the
 * panel's id, fills the top bar, then refreshes whichever tab is selected; switching tabs calls
 * setData again. The contract id, module and object id arrive through setContractId, init and
 * setId, which forward them to the tab editors. The edit button opens ObjectTitlePeriodEditor,
 * whose successful save writes the object back and re-runs setData.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.model.Id;

public class ObjectEditor extends BGPanel {
	private BGTextField objectTitle = new BGTextField(50);
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

	private JTabbedPane tabPanel = new JTabbedPane();

	private ObjectParamEditor paramEditor = new ObjectParamEditor();
	private ObjectStatusEditor statusEditor = new ObjectStatusEditor();
	private ObjectModuleEditor moduleEditor = new ObjectModuleEditor();

	public ObjectEditor() {
		jbInit();
	}

	private void jbInit() {

		// Re-fires the status tab's "statusUpdate" events from this panel, so listeners registered
		// on ObjectEditor learn of status changes.
		statusEditor.addPropertyChangeListener(e -> {
			if ("statusUpdate".equals(e.getPropertyName())) {
				firePropertyChange("statusUpdate", e.getOldValue(), e.getNewValue());
			}
		});

		tabPanel.add(paramEditor, "Параметры объекта");
		tabPanel.add(statusEditor, "Статус объекта");
		tabPanel.add(moduleEditor, "Модули объекта");

		tabPanel.addChangeListener(e -> setData());

		setLayout(new GridBagLayout());
		add(getTopPanel(), 	new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 	new Insets(3, 5, 0, 5), 0, 0));
		add(tabPanel, 		new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 			new Insets(10, 0, 0, 0), 0, 0));
	}

    private JPanel getTopPanel() {
		BGButton backButton = new BGButton("К списку объектов");
		// Old and new values differ, so the "toList" event is always delivered; equal non-null
		// values would be dropped by the property-change mechanism.
		backButton.addActionListener(e -> firePropertyChange("toList", false, true));

		JButton editButton = new JButton(ClientUtils.getIcon("edit"));
		// Integer.parseInt needs id to hold a decimal integer when the button is pressed; a null
		// or non-numeric id throws NumberFormatException.
		editButton.addActionListener(e -> new ObjectTitlePeriodEditor("Редактор объекта", new Id().setId(Integer.parseInt(id))).open());

		// The background is saved before setEditable(false) and restored afterwards, so the
		// read-only field keeps the colour it had while editable.
		Color bgColor = objectTitle.getBackground();
		objectTitle.setHorizontalAlignment(JTextField.CENTER);
		objectTitle.setEditable(false);
		objectTitle.setBackground(bgColor);

		// The period is only displayed here; changes go through the edit dialog.
		period.setEnabled(false);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(backButton, 				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		panel.add(new BGTitleLabel("Объект:"),			new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,	new Insets(0, 20, 0, 0), 0, 0));
		panel.add(objectTitle, 							new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,	new Insets(0, 5, 0, 0), 0, 0));

		panel.add(new JLabel("Период: "),						new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,	new Insets(0, 15, 0, 0), 0, 0));
		panel.add(period, 									new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,	new Insets(0, 5, 0, 0), 0, 0));

		panel.add(editButton, 							new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 	new Insets(0, 20, 0, 0), 0, 0));

		return panel;
	}

	@Override
	public void setData() {

		try {
		    ContractObject contractObject = getContext()
		            .getWebService(ContractObjectService.class, 0).contractObjectGet(getContext().getContractId(), Utils.parseInt(id));

		    // If the service returns null, the top bar keeps its previous title and period; on an
		    // exception a dialog is shown. In both cases the selected tab is still refreshed
		    // below.
		    if (contractObject != null) {
		        period.setDateFrom(contractObject.getDateFrom());
		        period.setDateTo(contractObject.getDateTo());
		        objectTitle.setText(contractObject.getTitle());
		    }
		} catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

		// перечитываем данные активного таба
		Component component = tabPanel.getSelectedComponent();
		// BGPanel tabs reload via trySetData and BGUPanel tabs via their "refresh" action; a tab
		// of any other type is left as it is.
		if (component instanceof BGPanel) {
		    ((BGPanel) component).trySetData();
		} else if (component instanceof BGUPanel) {
		    ((BGUPanel) component).performAction("refresh");
		}
	}

	@Override
	public void init(String module, int moduleId) {
		super.init(module, moduleId);
		// Only the parameter and module tabs take the module; the status tab gets its data through
		// setStatusList and setId.
		paramEditor.init(module, moduleId);
		moduleEditor.init(module, moduleId);
	}

	public void setStatusList(List<Status> statusList) {
		statusEditor.setStatusList(statusList);
	}

	@Override
	public void setContractId(int id) {
		super.setContractId(id);
		paramEditor.setContractId(id);
		moduleEditor.setContractId(id);
	}

	@Override
	public void setId(String id) {
		super.setId(id);
		paramEditor.setId(id);
		// The status editor takes an int object id, with a null id passed as -1.
		statusEditor.setObjectId(id == null ? -1 : Utils.parseInt(id));
		moduleEditor.setId(id);
	}

	public void setContractObjectEditor(ContractObjectEditor contractObjectEditor) {
		paramEditor.setContractObjectEditor(contractObjectEditor);
	}

	/**
	 * Dialog for renaming an object and changing its period; doDialogPanel loads the full object
	 * from the service, and doApply edits that same instance and sends it back.
	 */
	class ObjectTitlePeriodEditor extends BGEditorDialog<Id> {
		private ContractObject contractObject;

		private BGTextField title = new BGTextField(50);
		/**
		 * A separate control from the outer, disabled period field, which it shadows inside this
		 * dialog.
		 */
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

	    public ObjectTitlePeriodEditor(String title, Id data) {
	        super(title, data);
	    }

	    @Override
	    public void doDialogPanel() {
	        addFieldV("Название объектa:", title);
	        addFieldV("Период:", period);

	        try {
	            contractObject = ObjectEditor.this.getContext()
	                    .getWebService(ContractObjectService.class, 0).contractObjectGet(
	                    ObjectEditor.this.getContext().getContractId(), data.getId());

	            title.setText(contractObject.getTitle());
	            period.setDateFrom(contractObject.getDateFrom());
	            period.setDateTo(contractObject.getDateTo());
	        } catch (Exception ex) {
	            ClientUtils.showErrorMessageDialog(ex);
	        }
	    }

	    @Override
	    public boolean doApply() throws Exception {
	        // If loading in doDialogPanel failed, contractObject is still null, so setTitle
	        // throws, the catch shows the error and false is returned.
	        try {
	            contractObject.setTitle(title.getText());
	            contractObject.setDateFrom(period.getDateFrom());
	            contractObject.setDateTo(period.getDateTo());

	            ObjectEditor.this.getContext().getWebService(ContractObjectService.class, 0)
	                    .contractObjectUpdate(ObjectEditor.this.getContext().getContractId(), contractObject);

	            // Refreshes the outer top bar and the active tab with the saved values.
	            ObjectEditor.this.setData();
	            return true;
	        } catch (Exception ex) {
	            ClientUtils.showErrorMessageDialog(ex);
	            return false;
	        }
	    }
	}
}
