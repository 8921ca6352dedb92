/*
 * Shows and edits the items of the range map currently selected in the ServiceConfigRangeMap
 * table. setData reads that selected RangeMap, stores its id in currentMapId, fetches its items
 * from rangeMapService and loads them into the table model. The three inner forms (item editor,
 * import, export) are hosted in one BGEditor, read currentMapId and the model from this outer
 * panel, and call the same service with that id. Toolbar buttons pass their action command to the
 * editor, and the editor's "ok" reloads the table through setData. A find field selects the next
 * matching row after the current selection, wrapping to the top.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.IntTextField;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

class RangeMapTreeEditor
	extends BGUPanel
{
	/**
	 * Initialised as a field, so the port is looked up after the superclass constructor has run
	 * and before the constructor body stores serviceConfigRangeMap.
	 */
	RangeMapService rangeMapService = getContext().getPort(RangeMapService.class);
	/**
	 * Source of the map being edited; setData reads the selected row of its table model each time
	 * it is called.
	 */
	private final ServiceConfigRangeMap serviceConfigRangeMap;

	/**
	 * Form for one item of the current map. New and Edit fill its fields and open it, Ok sends the
	 * fields to the service, and Delete removes the selected row directly.
	 */
	class RangeMapTreeItemEditor
		extends BGUPanel
	{
		public RangeMapTreeItemEditor()
		{
			super(new GridBagLayout());
			setName("itemEdiitor");
		}

		@Override
		protected void jbInit()
		{
			rangeFrom.setHorizontalAlignment(SwingConstants.CENTER);
			rangeTo.setHorizontalAlignment(SwingConstants.CENTER);
			add(new JLabel("Диапазон:"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(rangeFrom, new GridBagConstraints(1, 0, 1, 1, 0.5D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
			add(new JLabel("-"), new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
			add(rangeTo, new GridBagConstraints(3, 0, 1, 1, 0.5D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
			add(new JLabel("Период:"), new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(periodNoB, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			add(new JLabel("Название:"), new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(title, new GridBagConstraints(1, 1, 5, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		}

		@Override
		protected void initActions()
		{
			// Setting currentId to 0 marks the form as creating a new item, and the Ok action
			// copies that 0 into the item it sends.
			new BGActionNew(this, (e) -> {
				currentId = 0;
				rangeFrom.setEditable(true);
				rangeFrom.setText("");
				rangeTo.setEditable(true);
				rangeTo.setText("");
				periodNoB.setDateString1("");
				periodNoB.setDateString2("");
				title.setText("");
				performActionOpen();
			});
			new BGActionEdit(this, (e) -> {
				// With no row selected the action does nothing and the form stays closed.
				RangeMapItem item = model.getSelectedRow();
				if (item != null)
				{
					currentId = item.getId();
					rangeFrom.setEditable(true);
					rangeFrom.setText(item.getRangeFrom());
					rangeTo.setEditable(true);
					rangeTo.setText(item.getRangeTo());
					periodNoB.setDateCalendar1(TimeUtils.convertDateToCalendar(item.getDateFrom()));
					periodNoB.setDateCalendar2(TimeUtils.convertDateToCalendar(item.getDateTo()));
					title.setText(item.getTitle());
					performActionOpen();
				}
			});
			// Nothing is deleted unless a row is selected and the user answers Yes; the item is
			// removed from the map whose id setData last stored.
			new BGActionDelete(this, (e) -> {
				RangeMapItem item = model.getSelectedRow();
				if (item != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить диапазон?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					rangeMapService.rangeMapItemDelete(currentMapId, item.getId());
					performActionClose();
					// Deletion does not go through the editor's "ok", so the outer table is
					// reloaded here explicitly.
					RangeMapTreeEditor.this.setData();
				}
			});
			// The table is refreshed by the editor's "ok" listener registered in the outer jbInit,
			// not inside this action.
			new DefaultAction(this, "ok", "Ok") {
				@Override
				public void actionPerformedImpl(ActionEvent e)
					throws Exception
				{
					RangeMapItem item = new RangeMapItem();
					item.setId(currentId);
					item.setRangeFrom(rangeFrom.getText());
					item.setRangeTo(rangeTo.getText());
					item.setDateFrom(periodNoB.getDateFrom());
					item.setDateTo(periodNoB.getDateTo());
					item.setTitle(title.getText());
					// The same call both creates and updates an item, depending on whether
					// currentId is 0.
					rangeMapService.rangeMapItemUpdate(currentMapId, item);
					performActionClose();
				}
			};

		}

		/**
		 * 0 while creating, otherwise the id of the row copied in by Edit; Ok always sends the
		 * value left by the last New or Edit.
		 */
		private int currentId;
		private BGTextField rangeFrom = new BGTextField();
		private BGTextField rangeTo = new BGTextField();
		private BGControlPanelPeriodNoB periodNoB = new BGControlPanelPeriodNoB();
		private BGTextField title = new BGTextField();

	}

	/**
	 * Form that takes text from a chosen file or from the system clipboard and sends it, with the
	 * import mode and prefix, to rangeMapImport for the current map.
	 */
	class RangeMapImport
		extends BGUPanel
	{
		public RangeMapImport()
		{
			super(new GridBagLayout());
			setName("import");
		}

		private JRadioButton fileSource = new JRadioButton("файла");
		private JRadioButton clipSource = new JRadioButton("буфера обмена");
		private JRadioButton importLoad = new JRadioButton("загрузить");
		private JRadioButton importUpdate = new JRadioButton("обновить");
		private BGSelectFilePanel fileSelect;
		private IntTextField prefix;
		private JTextArea clipboard;

		@Override
		protected void jbInit()
		{
			fileSelect = new BGSelectFilePanel();
			prefix = new IntTextField();
			clipboard = new JTextArea();
			// Read-only because the text shown is a snapshot the import action takes from the
			// system clipboard, and Ok sends exactly that text.
			clipboard.setEditable(false);
			ButtonGroup group = new ButtonGroup();
			group.add(fileSource);
			group.add(clipSource);
			// A second group keeps the source choice and the load/update choice independent, so
			// one of each can be selected.
			group = new ButtonGroup();
			group.add(importLoad);
			group.add(importUpdate);

			add(new JLabel("Взять данные из: "), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(fileSource, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			add(clipSource, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			add(new JLabel("Опции импорта: "), new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
			add(importLoad, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			add(importUpdate, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
			add(new JLabel("Файл:"), new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(fileSelect, new GridBagConstraints(1, 2, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 3), 0, 0));
			add(new JLabel("Добавить префикс:"), new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(prefix, new GridBagConstraints(1, 3, 2, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 3), 0, 0));
			add(new JLabel("Содержимое буфера:"), new GridBagConstraints(0, 4, 2, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
			add(BGSwingUtilites.wrapScrollPane(clipboard, 100, 150), new GridBagConstraints(0, 5, 3, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
			// Defaults: read from a file and load rather than update.
			fileSource.setSelected(true);
			importLoad.setSelected(true);
		}

		@Override
		protected void initActions()
		{
			new BGActionRefresh(this, (e) -> {
				RangeMapTreeEditor.this.setData();
			});
			// Snapshots the clipboard before the form opens; if reading it fails, the error is
			// shown and the form still opens with the previous text.
			new DefaultAction(this, "import", "import") {
				@Override
				public void actionPerformedImpl(ActionEvent e)
					throws BGException
				{
					try {
						clipboard.setText((String)getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
					} catch (Exception ex) {
						ClientUtils.showErrorMessageDialog(ex);
					}
					performActionOpen();
				}
			};
			new DefaultAction(this, "ok", "Импорт") {
				@Override
				public void actionPerformedImpl(ActionEvent e)
					throws Exception
				{
					String data = null;
					if (fileSource.isSelected())
					{
						File file = fileSelect.getSelectedFile();
						if (file == null)
						{
							ClientUtils.showErrorMessageDialog("Выберите файл!");
							return;
						}
						// The whole file is read and decoded as UTF-8; any read or decode error is
						// shown and the service is not called.
						try
						{
							data = new String(Utils.readByBlock(new FileInputStream(file)), "UTF-8");
						} catch (Exception ex) {
							ClientUtils.showErrorMessageDialog("Ошибка: " + ex.getMessage());
							return;
						}
					}
					else
						data = clipboard.getText();
					// Both sources meet here; a null or blank text from either stops the import
					// before any server call.
					if (Utils.isBlankString(data))
					{
						ClientUtils.showErrorMessageDialog("Нет данных!");
						return;
					}
					// importUpdate true selects update mode and false selects load; the prefix
					// goes as the raw text of the field, empty if nothing was typed.
					rangeMapService.rangeMapImport(
						currentMapId,
						importUpdate.isSelected(),
						prefix.getText(),
						data);
					performActionClose();
				}
			};
		}
	}

	/**
	 * Form that writes the current map's export to a file the user picks.
	 */
	private class RangeMapExport
		extends BGUPanel
	{
		public RangeMapExport()
		{
			super(new GridBagLayout());
			setName("export");
		}

		private JRadioButton exportAll = new JRadioButton("всё");
		private JRadioButton exportSelected = new JRadioButton("выбранный узел");
		private BGSelectFilePanel fileSelect;

		@Override
		protected void jbInit()
		{
			ButtonGroup group = new ButtonGroup();
			group.add(exportAll);
			group.add(exportSelected);
			exportAll.setSelected(true);
			fileSelect = new BGSelectFilePanel();

			add(new JLabel("Файл:"), new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
			add(fileSelect, new GridBagConstraints(1, 1, 2, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
		}

		@Override
		protected void initActions()
		{
			new DefaultAction(this, "export", "export") {
				@Override
				public void actionPerformedImpl(ActionEvent e)
					throws BGException
				{
					performActionOpen();
				}
			};
			new DefaultAction(this, "ok", "Экспорт") {
				@Override
				public void actionPerformedImpl(ActionEvent e)
					throws BGException
				{
					File file = fileSelect.getSelectedFile();
					// Without a chosen file nothing is requested from the server.
					if (file == null)
					{
						ClientUtils.showErrorMessageDialog("Выберите файл!");
						return;
					}
					try
					{
						// The service fills this Holder as an out-parameter; its DataHandler
						// content is copied to the file, and try-with-resources closes the stream
						// even if writeTo fails.
						Holder<DataHandler> data = new Holder<DataHandler>();
						rangeMapService.rangeMapExport(currentMapId, null, data);
						try (FileOutputStream fos = new FileOutputStream(file))
						{
							data.value.writeTo(fos);
						}
						performActionClose();
					} catch (Exception ex) {
						// Any service or file error is reported and the form stays open, so the
						// user can pick another file and retry.
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			};
		}
	}

	/**
	 * The constructor only stores the map source; the table stays empty until setData is called.
	 */
	public RangeMapTreeEditor(ServiceConfigRangeMap serviceConfigRangeMap)
	{
		super(new GridBagLayout());
		this.serviceConfigRangeMap = serviceConfigRangeMap;
		setName("tree");
	}

	@Override
	protected void jbInit()
	{
		// Column 0 shows the item's toString, column 1 the period formatted from its two dates,
		// and column 2 is resolved by the base model through the "title" property.
		model = new BGTableModel<RangeMapItem>("phoneCode") {
			@Override
			protected void initColumns()
			{
				addColumn("Диапазон", RangeMapItem.class, -1, 300, -1, null, false);
				addColumn("Период", -1, 250, -1, null, false);
				addColumn("Название", -1, 300, -1, "title", false);
			}

			@Override
			public Object getValue(RangeMapItem val, int column)
				throws Exception
			{
				switch(column)
				{
				case 0: return val.toString();
				case 1: return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());
				default: return super.getValue(val, column);
				}
			}
		};
		treeTable = new BGUTable(model);
		// The three forms share one editor, which stays hidden until one of their actions opens
		// it.
		editor = new BGEditor();
		editor.addForm(new RangeMapTreeItemEditor());
		editor.addForm(new RangeMapImport());
		editor.addForm(new RangeMapExport());
		editor.setVisible(false);
		editor.setBorder(new BGTitleBorder(" Редактирование "));
		BGDialogToolBar toolBar = new BGDialogToolBar();
		// Each toolbar button's action command is forwarded to editor.performAction, so the forms'
		// actions (new, edit, delete, import, export and the others they register) are reached by
		// name.
		toolBar.setDefaultButtons((e) -> {
			editor.performAction(e.getActionCommand());
		}, BGDialogToolBar.ButtonData.IMPORT, BGDialogToolBar.ButtonData.EXPORT);
		toolBar.setFloatable(false);
		toolBar.compact();

		add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));

		BGTextField find = new BGTextField(20);
		JPanel panel = new JPanel(new GridBagLayout());
		BGButton findButton = new BGButton("Найти");
		panel.add(find, new GridBagConstraints(0, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		ActionListener actionListener;
		// search forward from the selected row, then wrap around to the start
		findButton.addActionListener(actionListener = (e)-> {
			String text = find.getText();
			List<RangeMapItem> list = model.getRows();
			// from stays -1 when nothing is selected, so the first loop scans every row from 0 and
			// the wrap loop is skipped.
			int from = -1;
			RangeMapItem sel = model.getSelectedRow();
			if (sel != null)
			{
				int size = list.size();
				for (int i = 0; i < size; ++i)
				{
					// The selected row is found by identity, so it must be the very object held in
					// the model's row list.
					RangeMapItem item = list.get(i);
					if (item == sel)
					{
						from = i;
						break;
					}
				}
			}
			int size = list.size();
			// Example: five rows with row 2 selected checks rows 3 and 4, then 0 and 1; the
			// selected row itself is not tested again, and with no match the selection is left as
			// it was.
			for (int i = from + 1; i < size; ++i)
			{
				RangeMapItem item = list.get(i);
				if (item.matches(text))
				{
					model.setSelectedRow(item);
					return;
				}
			}
			for (int i = 0; i < from; ++i)
			{
				RangeMapItem item = list.get(i);
				if (item.matches(text))
				{
					model.setSelectedRow(item);
					return;
				}
			}
		});
		// Pressing Enter in the text field runs the same search as the button.
		find.addActionListener(actionListener);
		add(panel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
		add(new JScrollPane(treeTable), new GridBagConstraints(0, 2, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
		add(editor, new GridBagConstraints(0, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
		// On each "edit" change the table's enabled flag is set to the event's old value: when
		// editing turns on (false to true) the table is disabled, and when it turns off it is
		// enabled again.
		editor.addPropertyChangeListener("edit",
			EventHandler.create(PropertyChangeListener.class, treeTable, "enabled", "oldValue")
		);
		// Any form's Ok, including import and export, reloads the table from the server
		// afterwards.
		editor.addActionListener("ok", (e) -> {
			setData();
		});
		BGButton close = new BGButton("Закрыть");
		close.addActionListener((e) -> {
			// Closing acts on this whole panel, not on the editor form inside it.
			performActionClose();
		});
		add(close, new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 3, 3, 3), 0, 0));
		BGSwingUtilites.handleEdit(treeTable, editor);
	}

	@Override
	protected void initActions()
	{
	}

	/**
	 * Reloads the items of the map selected in the outer table. With no selection nothing changes;
	 * if the service call fails the error is shown and the old rows and open state are kept.
	 */
	public void setData()
	{
		RangeMap rangeMap = serviceConfigRangeMap.table.model.getSelectedRow();
		if (rangeMap != null)
		{
			// The border names the group so the user sees which map the rows belong to.
			setBorder(new BGTitleBorder("Группа диапазонов \"" + rangeMap.getTitle() + "\""));
			currentMapId = rangeMap.getId();
			List<RangeMapItem> list = null;
			try
			{
				// The null second argument goes to the service as it stands.
				list = rangeMapService.rangeMapItemList(currentMapId, null);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
			if (list != null)
			{
				model.setData(list);
				// The panel is opened only after rows were loaded successfully.
				performActionOpen();
			}
		}
	}

	/**
	 * -1 until setData finds a selected map; every form sends this id, so the forms should be used
	 * only after setData has run.
	 */
	private int currentMapId = -1;
	private BGUTable treeTable;
	private BGTableModel<RangeMapItem> model;
	private BGEditor editor;
}
