/*
 * Hosts the contract pattern editor as three tabs: patterns, number generators and sequences. The
 * outer editor holds no data of its own. setData, newItem, editItem and deleteItem each pass an
 * action name ("refresh", "new", "edit", "delete") to whichever tab is selected, and switching
 * tabs refreshes the newly selected one. Every tab must be a BGUPanel, since each call casts the
 * selected component to it.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;

public class PatternEditor extends BGTabPanel implements AbstractTabPanel {

	public static final String TAB_ID = "patternEditor";

	private JTabbedPane tabbedPane = new JTabbedPane();

	// Здесь собраны операции по созданию шаблонов
	private PatternEditorTab patternEditorTab = new PatternEditorTab();
	// Здесь собраны операции по настройкам последовательности номера
	private PatternSequenceTab patternSequenceTab = new PatternSequenceTab();
	// Здесь собраны операции по настройке генератора номеров
	private PatternGeneratorTab patternGeneratorTab = new PatternGeneratorTab();

	public PatternEditor() {
		super(TAB_ID, "Редактор шаблонов договоров");
		module = "contract";

		try {
			jbInit();
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}

		// Runs after jbInit so that a tab is selected: JTabbedPane selects the first tab added,
		// "Шаблоны", so that tab loads on opening.
		setData();
	}

	private void jbInit() throws Exception {
		// The order of these adds sets the display order and which tab opens first; the order in
		// which the fields are declared does not matter.
		tabbedPane.add("Шаблоны", patternEditorTab);
		tabbedPane.add("Генераторы номеров", patternGeneratorTab);
		tabbedPane.add("Последовательности", patternSequenceTab);

		// При смене закладки выполняем операцию "refresh"
		tabbedPane.addChangeListener(changeEvent -> {
			// The listener fires only when the selection changes, so clicking the tab that is
			// already selected does not refresh it.
			BGUPanel currentTab = (BGUPanel)tabbedPane.getSelectedComponent();
			currentTab.performAction(null, "refresh", "refreshTab");
		});

		setLayout(new GridBagLayout());
		add(tabbedPane, new GridBagConstraints(
				0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public void setData() {
		BGUPanel t = (BGUPanel) tabbedPane.getSelectedComponent();
		t.performAction("refresh");
	}

	@Override
	public void newItem() {
		BGUPanel t = (BGUPanel) tabbedPane.getSelectedComponent();
		t.performAction("new");
	}

	@Override
	public void editItem() {
		BGUPanel t = (BGUPanel) tabbedPane.getSelectedComponent();
		t.performAction("edit");
	}

	@Override
	public void deleteItem() {
		BGUPanel t = (BGUPanel) tabbedPane.getSelectedComponent();
		t.performAction("delete");
	}

}
