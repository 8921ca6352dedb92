/*
 * Swing panel that manages the variables of one tariff plan and their dated default values. The
 * left table lists the variables of the plan in tariffPlanId, and the right pane shows the values
 * of the selected variable one page at a time. Selecting a row resets paging and reloads the
 * values, and page navigation reloads them too. Variables are created and edited through VarEditor
 * and saved with tariffVarUpdate. Values are created through ValEditorDialog, which saves with
 * tariffVarValueSet. The service is fetched from the supplier on every call, and setTariffPlanId
 * must run before setData or loadTariffVars so that the right plan is queried.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

@SuppressWarnings("serial")
public class TariffVarsPanel
	extends BGUPanel
{
	/**
	 * Plan whose variables are shown; it is sent as the "tariffPlanId" table parameter and stamped
	 * on every new variable. It stays 0 until setTariffPlanId is called.
	 */
	private int tariffPlanId = 0;
	private Supplier<TariffService> tariffServiceSupplier;
	/**
	 * Filled by valTableModel.loadData with the value count; cleared when no variable is selected.
	 */
	private JLabel recordCountLabel = new JLabel();
	/**
	 * Its current page is read by loadTariffVarValues, and its "to..." navigation events trigger a
	 * reload.
	 */
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private BGDataSourceTableModel varTableModel = new BGDataSourceTableModel("TariffVars");
	private BGDataSourceTableModel valTableModel = new BGDataSourceTableModel("TariffVarValues");

	/**
	 * Filled once by loadTariffVars; VarEditor reads it to build the module combo and to map a
	 * module id to its name when filtering types.
	 */
	private List<BGModule> modules = new ArrayList<>();

	public TariffVarsPanel(ClientContext context, Supplier<TariffService> tariffServiceSupplier)
	{
		super(context);
		this.tariffServiceSupplier = tariffServiceSupplier;
	}

	protected void jbInit() throws Exception
	{
		// Variable list on the left, values of the selected variable on the right.
		BGSplitPaneNoBorder splitPaneInfo =
			new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getTariffVarsPanel(), getTariffVarValuesPanel(),
					900);
		setLayout(new GridBagLayout());
		add(splitPaneInfo, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	}

	private JPanel getTariffVarsPanel()
	{
		BGUTable table = new BGUTable(varTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Mouse clicks recognised by this helper run the shared edit action with a null event.
		BGSwingUtilites.handleLDMouseClicked(table, e -> editAction.actionPerformed(null));
		table.getSelectionModel().addListSelectionListener(e -> {
			// Waiting for a settled selection reloads the values once per change, not for every
			// intermediate drag event.
			if (!e.getValueIsAdjusting()) {
				// A newly selected variable starts from page index 1, not from the page the
				// previous variable was left on.
				pagePanel.setPageIndex(1);
				loadTariffVarValues();
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getToolBar(), new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

		return panel;
	}

	private JPanel getTariffVarValuesPanel()
	{
		BGUTable table = new BGUTable(valTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new BGTitleLabel("Значения по умолчанию тарифной переменной"),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(5, 10, 0, 20), 0, 0));
		panel.add(getPagePanel(),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

		return panel;
	}

	private JPanel getPagePanel()
	{
		pagePanel.addPropertyChangeListener(e -> {
			// page navigation events are named "to..."
			String propertyName = e.getPropertyName();
			if (propertyName != null && propertyName.startsWith("to")) {
				loadTariffVarValues();
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getValueToolBar(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0d, 0.0d,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 20, 0, 0), 0, 0));
		panel.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0d, 0.0d,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));

		return panel;
	}

	private BGToolBar getValueToolBar()
	{
		BGToolBar toolBar = new BGToolBar(true);
		toolBar.setFloatable(false);

		toolBar.add(new BGUAction("addValue", "Новое значение", ClientUtils.getIcon("add"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A value belongs to a variable, so one must be selected first.
				TariffVar tariffVar = varTableModel.getSelectRow(TariffVar.class);
				if (tariffVar == null) {
					ClientUtils.showMessageDialog("Выберите переменную");
					return;
				}

				// The new value carries the variable id; the dialog saves and reloads the values
				// itself in doApply.
				new ValEditorDialog("Новое значение переменной", tariffVar,
						new TariffVarValue().setTariffVarId(tariffVar.getId())).open();
			}
		});

		toolBar.add(Box.createHorizontalStrut(5));

		toolBar.add(new BGUAction("deleteValue", "Удалить значение", ClientUtils.getIcon("delete"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TariffVarValue tariffVarValue = valTableModel.getSelectRow(TariffVarValue.class);
				if (tariffVarValue == null) {
					ClientUtils.showMessageDialog("Выберите значение переменной");
					return;
				}

				// The value table is reloaded after the delete call whether or not that call
				// raised an error.
				if (ClientUtils.confirmDelete(tariffVarValue.getValue())) {
					tryCall(() -> tariffServiceSupplier.get().tariffVarValueDelete(tariffVarValue));
					loadTariffVarValues();
				}
			}
		});

		return toolBar;
	}

	private BGToolBar getToolBar()
	{
		BGToolBar toolBar = new BGToolBar(true);
		toolBar.setFloatable(false);

		toolBar.add(new BGUAction("add", "Новая тарифная переменной", ClientUtils.getIcon("add"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The same tariffVarUpdate call is used for both creating and editing, so the new
				// bean only needs the plan id set.
				TariffVar tariffVar = new TariffVar().setTariffPlanId(tariffPlanId);
				VarEditor editor = new VarEditor("Новая тарифная переменной", tariffVar);
				editor.open();

				// isDoApply is true only when VarEditor.doApply passed validation, so a cancelled
				// or rejected dialog saves nothing.
				if (editor.isDoApply()) {
					tryCall(() -> tariffServiceSupplier.get().tariffVarUpdate(editor.getData()));
					loadTariffVars();
				}
			}
		});

		toolBar.add(Box.createHorizontalStrut(5));

		toolBar.add(editAction);

		toolBar.add(Box.createHorizontalStrut(5));

		toolBar.add(new BGUAction("delete", "Удаление тарифной переменной", ClientUtils.getIcon("delete"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TariffVar tariffVar = varTableModel.getSelectRow(TariffVar.class);
				if (tariffVar == null) {
					ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
					return;
				}
				// A variable with a positive topId can only be removed through its parent tariff,
				// so deletion stops here.
				if (tariffVar.getTopId() > 0) {
					ClientUtils.showErrorMessageDialog("Удаление запрещено (удаляется через родительский тариф)");
					return;
				}
				if (ClientUtils.confirmDelete(tariffVar.getTitle())) {
					tryCall(() -> tariffServiceSupplier.get().tariffVarDelete(tariffVar.getId()));
					loadTariffVars();
				}
			}
		});

		return toolBar;
	}

	public void setData()
	{
		BGUTableParams tableParams = new BGUTableParams().addParam("tariffPlanId", String.valueOf(tariffPlanId));
		varTableModel.loadData(getContext(), tableParams);
	}

	public void loadTariffVars()
	{
		tryCall(() -> {
			setData();
			// Modules are fetched only while the list is empty, so normally once per panel, and
			// VarEditor instances reuse them. If moduleList returns nothing, the fetch is repeated
			// on every reload.
			if (modules.size() == 0) {
				modules.addAll(getContext().getPort(ModuleService.class, 0)
						.moduleList());
			}
		});
	}

	public void loadTariffVarValues()
	{
		tryCall(() -> {
			// Only the id of the selected row is needed; with no selection the value table and
			// count are cleared instead.
			Id id = varTableModel.getSelectRow(Id.class);
			if (id != null) {
				BGUTableParams tableParams = new BGUTableParams().addParam("tariffVarId", String.valueOf(id.getId()))
						.setPage(pagePanel.getPage());
				// Passing pagePanel and recordCountLabel lets the model update the page controls
				// and the count label along with the rows.
				valTableModel.loadData(getContext(), tableParams, pagePanel, recordCountLabel);
			} else {
				recordCountLabel.setText("");
				valTableModel.deleteRows();
			}
		});
	}

	/**
	 * Created with the panel and shared by the toolbar button and the table mouse handler. It
	 * loads a fresh TariffVar from the service by id instead of using the table row, so the editor
	 * works on the stored state.
	 */
	BGUAction editAction = new BGUAction("edit", "Редактировнаие тарифной переменной", ClientUtils.getIcon("edit"))
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			Id id = varTableModel.getSelectRow(Id.class);
			if (id == null) {
				ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
				return;
			}

			tryCall(() -> {
				TariffVar tariffVar = tariffServiceSupplier.get().tariffVarGet(id.getId());
				VarEditor editor = new VarEditor("Редактирование тарифной переменной", tariffVar);
				editor.open();

				// Saving and reloading run inside the same tryCall, so if the update fails the
				// reload is skipped.
				if (editor.isDoApply()) {
					tariffServiceSupplier.get().tariffVarUpdate(editor.getData());
					loadTariffVars();
				}
			});
		}
	};

	/**
	 * Dialog that edits a TariffVar. doDialogPanel fills the fields from data, the combo listeners
	 * chain module to type list to default-value editor, and doApply validates the input and
	 * writes it back into data.
	 */
	private class VarEditor
		extends BGEditorDialog<TariffVar>
	{
		/**
		 * Switches the default-value editor between the text field ("text") and the list combo
		 * ("list"), keyed by the selected type's getType().
		 */
		private CardLayout cardLayout = new CardLayout();
		private JPanel varDefaultPanel = new JPanel(cardLayout);

		private BGUComboBox<IdTitle> module = new BGUComboBox<>();
		private BGUComboBox<TariffVarType> varType = new BGUComboBox<>();
		private BGUComboBox<IdTitle> varListDefault = new BGUComboBox<>();
		private JTextField varTitle = new JTextField(30);
		private JTextField varDefault = new JTextField(30);
		private JCheckBox varDefaultParent = new JCheckBox("использовать значение из родительского тарифа");

		/**
		 * Entry id 0 ("Любой") comes first, followed by one entry per loaded module. If modules is
		 * still empty, only that entry appears.
		 */
		private List<IdTitle> moduleItems = new ArrayList<>();
		private List<IdTitle> varListItems = new ArrayList<>();

		public VarEditor(String title, TariffVar data)
		{
			super(title, data);

			moduleItems.addAll(Arrays.asList(new IdTitle(0, "Любой")));
			modules.forEach(moduleBean -> moduleItems.add(new IdTitle(moduleBean.getId(), moduleBean.getTitle())));

			// Hidden at first; cardLayout.show in setValue makes the chosen card visible once a
			// type is selected.
			varDefault.setVisible(false);
			varListDefault.setVisible(false);
		}

		public void doDialogPanel()
		{
			varDefaultPanel.add(varDefault, "text");
			varDefaultPanel.add(varListDefault, "list");

			int gridy = 0;
			panel.add(new JLabel("Модуль:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(module, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			panel.add(new JLabel("Тип:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(varType, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

			panel.add(new JLabel("Имя:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(varTitle, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

			panel.add(new JLabel("Значение по умолчанию:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(varDefaultPanel, new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			// The inherit-from-parent option is offered only for a variable with a positive upId.
			if (data.getUpId() > 0) {
				panel.add(varDefaultParent, new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));
			}
			panel.add(Box.createGlue(), new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));

			// True only for a new variable (id below 1). Module and type are then locked once the
			// variable exists.
			boolean editable = data.getId() < 1;

			module.setData(moduleItems);
			// The selection is cleared before the listener is attached, so this reset does not
			// trigger setVarTypeItems.
			module.setSelectedIndex(-1);
			module.addItemListener(comboBoxSelect(e -> setVarTypeItems()));
			module.setEnabled(editable);

			varType.addItemListener(comboBoxSelect(e -> setValue()));
			varType.setEnabled(editable);

			// Inheritance is preselected for a child variable whose stored default is empty. The
			// listener is added afterwards, so this initial state does not call setValue.
			varDefaultParent.setSelected(data.getUpId() > 0 && data.getDefaultValue().isEmpty());
			varDefaultParent.addItemListener(e -> setValue());

			// Selecting the stored module fires the module listener, which rebuilds the type list
			// and selects the type, which in turn runs setValue. All listeners must be attached
			// before this line for that chain to happen.
			module.setSelectedItem(new Id().setId(data.getModuleId()));
			varTitle.setText(data.getTitle());
			// Only a variable with no parent (upId 0) can be renamed.
			varTitle.setEnabled(data.getUpId() == 0);
		}

		private void setVarListItems()
		{
			// Reached only from setValue after a type is chosen, so both combos have a selection
			// here.
			int moduleId = module.getSelectedItem().getId();
			String varTypeCode = varType.getSelectedItem().getCode();
			tryCall(() -> {
				varListItems = tariffServiceSupplier.get().tariffVarListItems(moduleId, varTypeCode);
				varListDefault.setData(varListItems);
				String value = data.getDefaultValue();
				// default value of a list variable is stored as "id:title"
				if (value.matches("^\\d+:.*$")) {
					int id = Utils.parseInt(value.substring(0, value.indexOf(":")));
					varListDefault.setSelectedItem(
							varListItems.stream().filter(item -> item.getId() == id).findFirst().orElse(varListItems.get(0)));
				}
			});
		}

		private void setValue()
		{
			String type = varType.getSelectedItem().getType();
			// The type key doubles as the card name, so "list" shows the combo and "text" shows
			// the text field.
			cardLayout.show(varDefaultPanel, type);
			if ("list".equals(type)) {
				// When inheriting, the list is emptied and disabled. Otherwise its items are
				// fetched for the chosen module and type.
				if (varDefaultParent.isSelected()) {
					varListDefault.removeAllItems();
				} else {
					setVarListItems();
				}
				varListDefault.setEnabled(!varDefaultParent.isSelected());
			} else {
				// When inheriting, the text field is emptied and read-only; otherwise it shows the
				// stored default.
				varDefault.setText(varDefaultParent.isSelected() ? "" : data.getDefaultValue());
				varDefault.setEditable(!varDefaultParent.isSelected());
			}
		}

		private void setVarTypeItems()
		{
			int moduleId = module.getSelectedItem().getId();
			List<TariffVarType> tariffVarTypes = new ArrayList<>();
			// A type is kept when getModuleName() is null, meaning no module restriction, or when
			// its entries include the selected module's name. For the "Любой" entry (id 0) no
			// module matches, so moduleName is null and mainly unrestricted types remain.
			Arrays.asList(TariffVarType.values()).forEach(varTypeItem -> {
				BGModule bgModule = modules.stream().filter(m -> m.getId() == moduleId).findFirst().orElse(null);
				String moduleName = bgModule != null ? bgModule.getName() : null;
				if (varTypeItem.getModuleName() == null || Arrays.asList(varTypeItem.getModuleName()).contains(moduleName))
					tariffVarTypes.add(varTypeItem);
			});
			varType.setData(tariffVarTypes);
			// The type list is rebuilt on every module change, and the previous selection is
			// dropped with it.
			varType.setSelectedIndex(-1);

			// For a new variable the type is null and the combo stays unselected until the user
			// picks a type. An existing type missing from the filtered list falls back to the first
			// entry.
			if (data.getType() != null) {
				// Types are enum constants, so they are matched by identity.
				varType.setSelectedItem(
						varType.getData().stream().filter(item -> item == data.getType()).findFirst().orElse(varType.getData().get(0)));
			}
		}

		public boolean doApply()
			throws Exception
		{
			// COST and "long" types get format checks; any other type is saved without checking
			// the text.
			switch (varType.getSelectedItem()) {
				case COST:
					if (!varDefaultParent.isSelected()) {
						try {
							String text = varDefault.getText();
							// Text must equal its own two-decimal or integer form: "10" and
							// "10.50" pass, while "10.5" (which becomes "10.50" and "11") and
							// "1e3" fail. Empty or non-numeric text throws and is rejected by the
							// same catch.
							BigDecimal bigDecimal = new BigDecimal(text);
							if (!bigDecimal.setScale(2, RoundingMode.HALF_UP).toString().equals(text) &&
									!bigDecimal.setScale(0, RoundingMode.HALF_UP).toString().equals(text)) {
								// Thrown only to reach the shared catch and its error dialog.
								throw new BGException("");
							}
						} catch (Exception e) {
							ClientUtils.showErrorMessageDialog("Ошибка при вводе значения по умолчанию");
							return false;
						}
					}
					break;
				default:
					if ("long".equals(varType.getSelectedItem().getType())) {
						String text = varDefault.getText();
						// Only digits are accepted, so "-5" and "1.0" are rejected, while empty
						// text passes.
						if (!text.matches("^\\d*$")) {
							ClientUtils.showErrorMessageDialog("Ошибка при вводе значения по умолчанию, должно быть число");
							return false;
						}
					}
					break;
			}

			data.setType(varType.getSelectedItem());
			data.setModuleId(module.getSelectedItem().getId());
			data.setTitle(varTitle.getText().trim());

			if (varDefaultParent.isSelected()) {
				// Null marks the value as inherited from the parent tariff.
				data.setDefaultValue(null);
			} else if ("list".equals(varType.getSelectedItem().getType())) {
				IdTitle selectedItem = varListDefault.getSelectedItem();
				// Stored as "id:title", the same format that setVarListItems parses back when the
				// dialog reopens.
				data.setDefaultValue(selectedItem.getId() + ":" + selectedItem.getTitle());
			} else {
				data.setDefaultValue(varDefault.getText().trim());
			}
			// Read through isDoApply by the toolbar and edit actions to decide whether to save.
			doApply = true;
			return true;
		}

		@Override
		protected BGOptionPane getBGOptionPane()
		{
			return new BGOptionPane(panel, title)
			{
				@Override
				protected void doCancel()
				{
					// On cancel data becomes null, so callers must check isDoApply before using
					// getData.
					VarEditor.this.data = null;
				}
			};
		}
	}

	/**
	 * Dialog that creates a TariffVarValue for a given variable over a period chosen in
	 * periodPanel. It saves the value itself when applied.
	 */
	class ValEditorDialog
		extends BGEditorDialog<TariffVarValue>
	{
		private TariffVar tariffVar;
		private BGTextField varValue = new BGTextField(40);
		private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();
		private JCheckBox varValueParent = new JCheckBox("использовать значение из родительского тарифа");

		public ValEditorDialog(String title, TariffVar tariffVar, TariffVarValue data)
		{
			super(title, data);
			this.tariffVar = tariffVar;
		}

		public void doDialogPanel()
		{
			varValue.setHorizontalAlignment(SwingConstants.CENTER);

			addFieldV("Период:", periodPanel);
			addFieldV("Значение:", varValue);
			// The inherit option appears only when the variable has a positive upId.
			if (tariffVar.getUpId() > 0) {
				panel.add(varValueParent, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			}

			// Checking the option clears the text and makes it read-only; unchecking makes it
			// editable again without restoring the text.
			varValueParent.addChangeListener(e -> {
				varValue.setEditable(!varValueParent.isSelected());
				if (varValueParent.isSelected()) {
					varValue.setText("");
				}
			});
		}

		public boolean doApply()
			throws Exception
		{
			// A null value marks the value as inherited from the parent tariff.
			data.setPeriod(periodPanel.getPeriod())
					.setValue(varValueParent.isSelected() ? null : varValue.getText());
			// Saving and reloading the value table run in one call, and its boolean result becomes
			// the apply result.
			return tryCallBoolean(() -> {
				tariffServiceSupplier.get().tariffVarValueSet(data);
				loadTariffVarValues();
			});
		}
	}

	/**
	 * Only stores the id; the caller must then call loadTariffVars to show that plan's variables.
	 */
	public void setTariffPlanId(int tariffPlanId)
	{
		this.tariffPlanId = tariffPlanId;
	}
}
