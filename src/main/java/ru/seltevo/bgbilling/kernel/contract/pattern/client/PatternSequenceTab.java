/*
 * Shows the CONTRACT-type sequences in a single-selection table and lets the user create, edit and
 * delete them through the server's ContractPatternService. The refresh action fills the shared
 * table model from patternSequenceList. The new and edit actions open PatternSequenceEditor, which
 * reloads an existing sequence from the server before filling its fields. On apply, the editor
 * validates the counter, sends the bean to patternSequenceUpdate and then fires "refresh" on this
 * tab so the table reloads. The delete action asks for confirmation and then calls
 * patternSequenceDelete with the selected row's id.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Вкладка "Последовательности CONTRACT-а".
 *
 */
public class PatternSequenceTab extends BGUPanel {

	/**
	 * One model instance backs the table and is also read by the edit and delete actions, so the
	 * row selected in the table is the one they act on.
	 */
	private PatternSequenceTableModel tableModel = new PatternSequenceTableModel();

	@Override
	protected void jbInit() throws Exception {
		BGUTable table = new BGUTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleEdit(table, this);

		setLayout(new GridBagLayout());
		add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	}

	@Override
	protected void initActions() {
		new AbstractBGUPanel.BGActionRefresh(this, e -> {
			// Opening the tab sends "refreshTab", which loads data only while the table is still
			// empty. Any other refresh command, such as the "refresh" fired after saving, always
			// reloads the list from the server.
			if ("refreshTab".equals(e.getActionCommand()) && !tableModel.getRows().isEmpty())
				return;

			tableModel.setData(
					getContext().getWebService(ContractPatternService.class, 0)
							.patternSequenceList());
		});

		// The dialog starts from a fresh BGSequence, and nothing reaches the server until the user
		// applies it.
		new AbstractBGUPanel.BGActionNew(this,
				e -> new PatternSequenceEditor("Новая последовательность", new BGSequence()).open());

		new AbstractBGUPanel.BGActionEdit(this,
				e -> tableModel.optSelectedRow()
						.ifPresentOrElse(s -> new PatternSequenceEditor("Редактор последовательности", s).open(),
								() -> ClientUtils.showMessageDialog("Выберите последовательность для редактирования")));

		new AbstractBGUPanel.BGActionDelete(this, e -> {
			var sequence = tableModel.getSelectedRow();
			// A null selected row means nothing is selected, so the action stops before it makes
			// any server call.
			if (sequence == null) {
				ClientUtils.showMessageDialog("Выберите последовательность для удаления");
				return;
			}
			// The server delete runs only when the user confirms the prompt that shows the
			// sequence's title.
			if (ClientUtils.confirmDelete(sequence.getTitle()))
				getContext()
						.getWebService(ContractPatternService.class, 0)
						.patternSequenceDelete(sequence.getId());
		});
	}

	class PatternSequenceEditor extends BGEditorDialog<BGSequence> {

		private BGTextField title = new BGTextField(40);
		private BGTextField counter = new BGTextField(40);
		private BGUComboBox<KeyValue> mode = new BGUComboBox<>();
		private BGTextField resetDate = new BGTextField(40);

		public PatternSequenceEditor(String title, BGSequence data) {
			super(title, data);
		}

		@Override
		public void doDialogPanel() {
			addFieldV("Название:", title);
			addFieldV("Счетчик:", counter);
			addFieldV("Режим сброса:", mode);
			addFieldV("Время сброса:", resetDate);

			// Only saved sequences (id above zero) are fetched again so the dialog shows the
			// server's current values. If the fetch throws, an error dialog is shown and the
			// fields are filled from the bean that was passed in.
			if (data.getId() > 0) {
				try {
					data = PatternSequenceTab.this.getContext()
							.getWebService(ContractPatternService.class, 0)
							.patternSequenceGet(data.getId());
				} catch (Exception ex) {
					ClientUtils.showErrorMessageDialog(ex);
				}
			}

			// Each key and label is the enum constant's name, so the selected key can later go
			// straight back into BGSequenceMode.valueOf.
			List<KeyValue> modeItems = Arrays.asList(BGSequenceMode.values()).stream().map(
							item -> new KeyValue(item.name(), item.name()))
					.toList();
			mode.setData(modeItems);

			counter.setHorizontalAlignment(SwingConstants.CENTER);
			// The counter can be typed only for a new sequence (id 0 or lower); once the sequence
			// exists, the field is read-only.
			counter.setEditable(data.getId() < 1);

			resetDate.setHorizontalAlignment(SwingConstants.CENTER);
			// The reset time is display-only and is never copied back into the bean in doApply.
			resetDate.setEditable(false);

			title.setText(data.getTitle());
			counter.setText(String.valueOf(data.getCounter()));
			// The entry whose key equals the bean's mode name is selected; if no entry matches,
			// the selection is set to null.
			mode.setSelectedItem(modeItems.stream()
					.filter(item -> item.getKey().equals(data.getSequenceMode().name()))
					.findFirst()
					.orElse(null));
			resetDate.setText(TimeUtils.format(data.getResetDate(), "dd.MM.yyyy HH:mm:ss"));
		}

		@Override
		public boolean doApply() throws Exception {
			// The pattern needs one or more digits and nothing else. For example, "15" passes,
			// while "", "-3" and "1.5" are rejected and keep the dialog open because false is
			// returned.
			if (!counter.getText().matches("^\\d+$")) {
				ClientUtils.showErrorMessageDialog("Значение счетчика должно быть числом");
				return false;
			}
			data.setTitle(title.getText());
			data.setCounter(Utils.parseLong(counter.getText()));
			// The key of the selected item is an enum name taken from BGSequenceMode.values(), so
			// valueOf maps it back to the same constant.
			data.setSequenceMode(BGSequenceMode.valueOf(mode.getSelectedItem().getKey()));

			PatternSequenceTab.this.getContext()
					.getWebService(ContractPatternService.class, 0)
					.patternSequenceUpdate(data);

			// The "refresh" command skips the empty-table check in the refresh action, so the
			// saved changes appear in the table.
			PatternSequenceTab.this.performAction("refresh");
			return true;
		}
	}

	class PatternSequenceTableModel extends BGTableModel<BGSequence> {
		public PatternSequenceTableModel() {
			super(PatternSequenceTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumnId();
			addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Счетчик", 150, 150, 150, "counter", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Режим сброса", 150, 150, 150, "sequenceMode", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Время сброса", 150, 150, 150, "resetDate", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
		}
	}

}
