/*
 * A Swing panel that lists global script links in a single-selection table and keeps an editor
 * form below it for creating, editing, deleting and running one link. Refreshing the panel loads
 * the list from GlobalScriptService into the table model and then refreshes the nested editor,
 * which reloads its class chooser. The editor holds the link being worked on in its current field,
 * filled by the new, edit or delete action. OK writes the title and class back, saves through the
 * service and refreshes the outer panel. Execute runs a link only once it has a positive id.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * UI для работы с глобальными скриптами.
 */
public class GlobalScriptPanel extends BGUPanel {

	/**
	 * Модель для таблицы скриптов.
	 */
	private class GlobalScriptLinkTableModel extends BGTableModel<GlobalScriptLink> {
		/**
		 * The config name goes to BGTableModel unchanged; the panel passes its own class name.
		 */
		public GlobalScriptLinkTableModel(String configName) {
			super(configName);
		}

		@Override
		protected void initColumns() {
			addColumnId();

			// Each column binds to a GlobalScriptLink property by name ("title", "className") and
			// is drawn left-aligned.
			addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Класс", -1, -1, -1, "className", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}

	/**
	 * Shared by the table and by the editor's edit and delete actions, which read the chosen link
	 * through getSelectedRow.
	 */
	private GlobalScriptLinkTableModel model = new GlobalScriptLinkTableModel(GlobalScriptPanel.class.getName());
	private GlobalScriptEditor scriptEditor = new GlobalScriptEditor();

	/*
		Инициализация панели.
	 */
	@Override
	protected void jbInit() {
		BGUTable table = new BGUTable(model);
		// Single selection keeps getSelectedRow pointing at one link for edit and delete.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		BGEditor editor = new BGEditor();
		editor.addForm(BGSwingUtilites.wrapBorder(scriptEditor, "Редактор"));
		editor.setVisible(false);

		setLayout(new GridBagLayout());

		// The table row has vertical weight 1 and takes all spare height, while the editor row has
		// weight 0 and keeps its preferred height.
		add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0, 0, 0), 0, 0));
		add(editor, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0, 0, 0), 0, 0));

		// Edit gestures on the table are routed through this panel under the action name "edit".
		BGSwingUtilites.handleEdit(table, this, "edit");
	}

	@Override
	protected void initActions() {
		new BGActionRefresh(this, e ->{
			// The table is loaded first; the editor refresh after it reloads the chooser's
			// interface and superclass names from the same service.
			model.setData( getContext().getPort( GlobalScriptService.class ).getGlobalScriptLinkList() );
			scriptEditor.performAction("refresh");
		});
	}

	/**
	 * UI редактора скрипта
	 */
	private class GlobalScriptEditor extends BGUPanel {
		private static final String EXECUTE = "execute";

		/**
		 * Replaced on every new, edit or delete; OK and execute act on whatever link it holds at
		 * that moment.
		 */
		private GlobalScriptLink current;
		private BGTextField titleField = new BGTextField(50);
		private DynamicClassChooser chooser = new DynamicClassChooser(false, 1);
		private JButton execute = new JButton("Выполнить сейчас");
		private JTextArea logArea = new JTextArea();
		private JScrollPane logAreaPane = new JScrollPane(logArea);

		/*
			Инициализация панели.
		 */
		@Override
		protected void jbInit() {
			// Two equal columns: title, run button and log on the left, class chooser on the
			// right.
			setLayout(new GridLayout(1, 2));
			add(this.getLeftPanel());
			add(this.getClassPanel());

			// The button goes through the EXECUTE action so the saved-id check runs before the
			// service is called.
			execute.addActionListener(e -> performAction( EXECUTE ) );
		}

		/**
		 * Панель с полями для названия и результат выполнения скрипта
		 * @return панель
		 */
		private JPanel getLeftPanel(){
			logArea.setEditable(false);
			// Setting the minimum as well as the preferred size keeps the log 200 pixels high when
			// GridBagLayout cannot fit preferred sizes.
			logAreaPane.setPreferredSize(new Dimension(100,200));
			logAreaPane.setMinimumSize(new Dimension(100,200));

			JPanel panel = new JPanel(new GridBagLayout());
			// The glue shares cell 0,0 with the label and carries horizontal weight 1 so the
			// column stretches to full width.
			panel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
			panel.add(new JLabel("Название: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			panel.add(titleField, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
			panel.add(execute, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 15, 5), 0, 0));
			panel.add(new JLabel("Результат выполнения: "), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
			panel.add(logAreaPane, new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			return panel;
		}

		/**
		 * Панель выбора класса скрипта
		 * @return панель
		 */
		private JPanel getClassPanel(){
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Класс: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
			panel.add(chooser, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

			return panel;
		}

		@Override
		protected void initActions() {
			new BGActionRefresh(this, e ->{
				// Both names must be set before the chooser's own refresh, which is called next.
				this.chooser.setIfaceName(getContext().getPort(GlobalScriptService.class).getInterfaceName());
				this.chooser.setSuperclassName(getContext().getPort(GlobalScriptService.class).getSuperclassName());

				this.chooser.performAction("refresh");
			});

			new BGActionNew(this, e -> {
				// A fresh link; the log is cleared so output from a previously open link does not
				// remain.
				current = new GlobalScriptLink();

				titleField.setText("");
				this.chooser.setSelectedIndex(0);
				this.logArea.setText("");

				super.performActionOpen();
			});

			new BGActionEdit(this, e -> {
				current = model.getSelectedRow();
				// Throwing here stops the action before the form is opened.
				if(current == null){
					throw new BGMessageException("Выберите скрипт!");
				}

				titleField.setText(current.getTitle());
				this.chooser.setSelectedItem(current.getClassName());
				this.logArea.setText("");

				super.performActionOpen();
			});

			new BGActionDelete(this, e -> {
				current = model.getSelectedRow();
				// With no selected row nothing is deleted, but the form is still closed.
				if(current != null){
					getContext().getPort(GlobalScriptService.class).deleteGlobalScriptLink(current.getId());
					GlobalScriptPanel.this.performAction("refresh");
				}

				super.performActionClose();
			});

			new DefaultAction(this, "ok", "OK"){
				@Override
				public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
					// Only the class is required; the title is saved even when blank.
					if(Utils.isBlankString(chooser.getSelectedClass())){
						throw new BGMessageException("Не выбран класс!");
					}
					current.setTitle(titleField.getText());
					current.setClassName(chooser.getSelectedClass());

					// The same update call stores both new links and edited ones.
					GlobalScriptEditor.this.getContext().getPort(GlobalScriptService.class).updateGlobalScriptLink(current);

					GlobalScriptEditor.this.performActionClose();
					// Closing first, then refreshing the outer panel, reloads the table so it
					// shows the saved values.
					GlobalScriptPanel.this.performAction("refresh");
				}
			};

			new DefaultAction(this, EXECUTE, "Выполнить"){
				@Override
				public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
					// An id of zero or below means the link was never stored, so the user must
					// press OK before running it.
					if(current.getId() <= 0){
						throw new BGMessageException("Сначала сохраните скрипт!");
					}

					// The service returns the run's output as a string, which replaces the log
					// contents.
					logArea.setText(GlobalScriptEditor.this.getContext().getPort(GlobalScriptService.class).executeGlobalScript(current.getId()));
				}
			};
		}
	}
}
