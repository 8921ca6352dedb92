/*
 * Shows contract-number pattern generators in a table and lets the user create, edit and delete
 * them through ContractPatternService. The refresh action loads both the generator list and the
 * sequence titles into tab state. The table model reads those titles to show a sequence name
 * instead of its id. The new and edit actions open the nested editor dialog, which saves through
 * the service and then triggers refresh again. Delete asks for confirmation, calls the service and
 * reloads in the same way.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class PatternGeneratorTab
		extends BGUPanel
{
	/**
	 * Filled only by the refresh action and read by the table model's sequence column, so titles
	 * show only after a refresh has loaded them.
	 */
	private List<IdTitle> sequenceItems = new ArrayList<>();
	private PatternGeneratorTableModel tableModel = new PatternGeneratorTableModel();

	@Override
	protected void jbInit()
			throws Exception
	{
		BGUTable table = new BGUTable(tableModel);
		// Single selection keeps the edit and delete actions working on exactly one generator.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleEdit(table, this);

		this.setLayout(new GridBagLayout());
		this.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, (event) -> {
			// An event with any command other than "refreshTab", or an empty table, falls through
			// and reloads, so the first display still fetches data.
			if ("refreshTab".equals(event.getActionCommand()) && !tableModel.getRows().isEmpty())
				return; // при переключении вкладок таблицу не обновляем

			// Titles are loaded before the rows so the sequence column can resolve names when the
			// new rows are rendered.
			sequenceItems = getContext().getWebService(ContractPatternService.class, 0).patternSequenceTitles();
			tableModel.setData(getContext().getWebService(ContractPatternService.class, 0).patternGeneratorList());
		});

		new BGActionNew(this, (event) -> {
			// A fresh bean skips the server reload in the editor because its id is not above zero.
			new PatternGeneratorEditor("Новый генератор", new BGGenerator()).open();
		});

		new BGActionEdit(this, (event) -> {
			tableModel.optSelectedRow()
					.ifPresentOrElse(
							g -> new PatternGeneratorEditor("Редактор генератора", g).open(),
							() -> ClientUtils.showMessageDialog("Выберите генератор для редактирования"));
		});

		new BGActionDelete(this, (event) -> {
			// Returns null when no row is selected, which the check below handles.
			BGGenerator generator = tableModel.getSelectedRow();

			if (generator == null)
			{
				ClientUtils.showMessageDialog("Выберите генератор для удаления");
				return;
			}

			if (ClientUtils.confirmDelete(generator.getTitle()))
			{
				// The table is reloaded, so the deleted row goes.
				getContext().getWebService(ContractPatternService.class, 0).patternGeneratorDelete(generator.getId());
				performAction("refresh");
			}
		});
	}

	class PatternGeneratorEditor
			extends BGEditorDialog<BGGenerator>
	{
		private BGTextField title = new BGTextField(40);
		private BGTextField pattern = new BGTextField(40);
		private BGTextArea samples = new BGTextArea(10, 40);
		private BGUComboBox<IdTitle> sequence = new BGUComboBox<>();

		public PatternGeneratorEditor(String title, BGGenerator data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			addFieldV("Название:", title);
			addFieldV("Шаблон:", pattern);
			addFieldV("Последовательность:", sequence);
			addFieldV("Примеры шаблона:", BGSwingUtilites.wrapScrollPane(samples, 700, 300));

			// This local list shadows the tab field, so the editor gets its own fresh titles with
			// a "no selection" entry at index 0.
			List<IdTitle> sequenceItems = new ArrayList<>();
			sequenceItems.add(IdTitle.NO_SELECT);
			PatternGeneratorTab.this.tryCall(() -> sequenceItems.addAll(PatternGeneratorTab.this.getContext().getWebService(ContractPatternService.class, 0).patternSequenceTitles()));
			sequence.setData(sequenceItems);

			// Existing generators are fetched again from the server, replacing the bean passed in
			// with its current stored state before the fields are filled.
			if (data.getId() > 0)
				PatternGeneratorTab.this.tryCall(() -> data = PatternGeneratorTab.this.getContext().getWebService(ContractPatternService.class, 0).patternGeneratorGet(data.getId()));

			samples.setEditable(false);
			// Read-only help text listing the substitutions a pattern may contain, with worked
			// examples.
			samples.setText("${NX}\n" +
					"${NX}-${Y2}\n" +
					"${Y2}${NRX}\n" +
					"D${Y4}${time:MM}-${NRX}\n" +
					"\n" +
					"\n" +
					"    ${NX} - порядковый номер договора, X - цифра. Подстановка будет заменена порядковым номером договоров такого типа, дополненным слева нулями до длины X;\n" +
					"\n" +
					"    ${Y2} - две последние цифры года создания договора;\n" +
					"\n" +
					"    ${Y4} - четыре последние цифры года создания договора;\n" +
					"\n" +
					"    ${time:<format>} - время создания договора, вместо <format> может быть строка макроса с yy - две последние цифры года, yyyy - четыре цифры года, MM - месяц, dd - день месяца.;\n" +
					"\n" +
					"    ${NRX} - относительный порядковый номер договора, где Х - число разрядов в номере (аналогично ${NX}-подстановке). Относительный порядковый номер формируется следующим образом: " +
					"сначала выполняются все прочие подстановки (например, текущая дата), затем находится договор в базе с таким \"шаблоном\" имени договора, " +
					"берется последний относительный номер среди подобных договоров и увеличивается на единицу, после чего подставляется непосредственно в имя текущего создаваемого договора. " +
					"Например, если шаблон имени определен как \"D${Y4}${time:MM}${time:dd}-${NR4}\", то при создании за текущие сутки (например, 01.01.2009) двух договор получим номера, соответственно, " +
					"D20090101-0001 и D20090101-0002, а при создании нового договора по этому же шаблону на следующие сутки получим номер D20090102-0001.");

			// Moves the caret to the start so the help text shows from its top.
			samples.setCaretPosition(0);

			title.setText(data.getTitle());
			pattern.setText(data.getPattern());
			// Picks the entry whose id equals the generator's sequence id; if none matches, for
			// example an id of 5 missing from the list, the "no selection" entry at index 0 is
			// used.
			sequence.setSelectedItem(sequenceItems.stream()
					.filter(a -> a.getId() == data.getSequenceId())
					.findFirst()
					.orElse(sequenceItems.get(0)));
		}

		@Override
		public boolean doApply()
				throws Exception
		{
			// A blank pattern is rejected and nothing is sent to the server.
			if (Utils.isBlankString(pattern.getText()))
			{
				ClientUtils.showErrorMessageDialog("Укажите шаблон");
				return false;
			}

			data.setTitle(title.getText());
			data.setPattern(pattern.getText());
			// If the "no selection" entry is chosen, its id is what gets stored as the sequence
			// id.
			data.setSequenceId(sequence.getSelectedItem().getId());
			PatternGeneratorTab.this.getContext().getWebService(ContractPatternService.class, 0).patternGeneratorUpdate(data);

			// Reloads the tab so the saved generator appears in the table.
			PatternGeneratorTab.this.performAction("refresh");
			return true;
		}
	}

	class PatternGeneratorTableModel
			extends BGTableModel<BGGenerator>
	{
		public PatternGeneratorTableModel()
		{
			super(PatternGeneratorTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Шаблон", 100, 400, 800, "pattern", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Последовательность", 100, 400, 800, "sequence", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValueAt(BGGenerator val, int column)
				throws Exception
		{
			// Column identifiers are the bean property names given in initColumns.
			final String identifier = getIdentifier(column);

			// Looks up the title whose id equals the generator's sequence id in the list loaded by
			// refresh; with no match the cell shows an empty string.
			if ("sequence".equals(identifier))
				return sequenceItems.stream()
						.filter(a -> a.getId() == val.getSequenceId())
						.findFirst()
						.map(a -> a.getTitle())
						.orElse("");

			// Every other column is read through the base model using its property identifier.
			return super.getValueAt(val, column);
		}
	}
}
