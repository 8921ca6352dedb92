/*
 * Swing panel that lists the links between event types and handler classes, either for the global
 * scope or for the script chosen in the parent tab's combo, and lets the user add, edit and delete
 * them. The refresh action fetches the service port, loads the event types once into eventTypeMap
 * and the editor's list, then refreshes the class chooser. The script_selected action reloads the
 * table rows for the current script id. Adding and editing happen in the inner
 * EventFunctionEditor, which sits below the table and locks the script combo while it is in use;
 * save, cancel and delete unlock it. The table's event column and the edit action both turn a
 * stored event key back into its type through eventTypeMap.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.common.DBInfoManager;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class EventFunctionsPanel
    extends BGUPanel
{
    /**
     * Keyed by EventType.toKey(). It is filled only by a refresh that finds it empty, so the first
     * loaded list is kept for the panel's lifetime. While it is empty, every table row shows the
     * unknown-event placeholder.
     */
    private final Map<String, EventType> eventTypeMap = new HashMap<>();

    private EventScriptTabPanel parentPanel;
    /**
     * Assigned on each refresh from the context. The other actions and the editor's refresh call
     * it, so refresh has to run before them.
     */
    EventScriptService service;

    private BGUTable table;

    EventScriptLinkTableModel model;
    /**
     * Taken from the parent tab rather than created here. Its selection decides whose links are
     * listed and saved unless global is set.
     */
    BGUComboBox<IdTitle> scriptCombo;

    private EventFunctionEditor scriptEditor = new EventFunctionEditor();

    /**
     * Container for the bordered editor form; it stays hidden until an action opens it.
     */
    private BGEditor editor = new BGEditor();
    /**
     * When true, script id 0 is used for both listing and saving, and the combo selection is
     * ignored.
     */
    boolean global = false;

    public EventFunctionsPanel(boolean global, EventScriptTabPanel parent)
    {
        this.global  = global;
        this.parentPanel = parent;
        // jbInit attaches a listener to this combo, so the parent must return a non-null combo at
        // this point.
        this.scriptCombo = parentPanel.getScriptCombo();
    }

    @Override
    protected void jbInit()
    {
        model = new EventScriptLinkTableModel(EventScriptLinkTableModel.class.getName());

        table = new BGUTable(model);


        editor.addForm(BGSwingUtilites.wrapBorder(scriptEditor, "Редактор"));

        setLayout(new GridBagLayout());
        // GridBagConstraints.RELATIVE stacks three rows: the toolbar, then the table taking all
        // spare height, then the editor, which stretches only horizontally.
        add(getToolBarPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                                                      GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        add(editor, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));

        // Each action event from the shared combo reloads the table for the newly chosen script.
        scriptCombo.addActionListener(e -> performAction("script_selected"));

        // Binds the table's edit gesture to the action named edit.
        BGSwingUtilites.handleEdit(table, this, "edit");

        editor.setVisible(false);
    }

    private JPanel getToolBarPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        return panel;
    }

    @Override
    protected void initActions() {
        new BGActionRefresh(this, (e) -> {
            this.service = getContext().getPort(EventScriptService.class);
            // Event types are fetched only on the first refresh. Later refreshes keep that list,
            // so types added on the server afterwards are not seen by this panel.
            if (eventTypeMap.isEmpty()) {
                // The first argument is 0 for the global panel and 1 otherwise.
                List<EventType> events = this.service.getEventTypeList((global ? 0 : 1), true);
                events.forEach(eventType -> eventTypeMap.put(eventType.toKey(), eventType));
                scriptEditor.eventTypeList.setData(events);
            }
            // Runs after service has been set, because the editor's refresh reads the interface
            // and superclass names from it.
            scriptEditor.performAction("refresh");
        });

        // loads the links of the selected script into the table
        new DefaultAction(this, "script_selected", "")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                throws Exception
            {
                IdTitle script = scriptCombo.getSelectedItem();
                // Outside global mode, -1 is sent when the combo has no selection.
                int scriptId = global ? 0 : (script != null ? script.getId() : -1);
                model.setData(service.getEventScriptLinkList(scriptId));
            }
        };


        // Needs a selected row and a confirmed prompt. Refresh alone does not reload the rows, so
        // script_selected follows it.
        new BGActionDelete(this, (e) -> {
            EventScriptLink scriptLink = model.getSelectedRow();
            if(scriptLink != null && BGSwingUtilites.confirmDelete("", scriptLink)) {
                service.deleteEventScriptLink(scriptLink.getId());
                performAction("refresh");
                performAction("script_selected");
            }
        });
    }

    /**
     * Form for one link: a title field, an event type list with a read-only event id box, and a
     * class chooser with a field for creating a new class. The new action starts a fresh link and
     * the edit action takes the table's selected row. Both store it in current, which the ok
     * action validates, fills and saves.
     */
    private class EventFunctionEditor
        extends BGUPanel
    {
        /**
         * Null until the new or edit action runs. The ok action relies on it being set.
         */
        private EventScriptLink current;

        private BGTextField        titleText        = new BGTextField();
        private EventPanel         eventPanel       = new EventPanel();
        private TitlePanel         eventTitlePanel  = new TitlePanel("Событие: ", "Изменить событие...");
        private TitlePanel         classTitlePanel  = new TitlePanel("Класс обработчика: ", "Изменить класс...");
        private NewClassPanel      newClassPanel    = new NewClassPanel();
        private BGUList<EventType> eventTypeList    = new BGUList<>();
        private DynamicClassChooser chooser         = new DynamicClassChooser(false, 1);

        @Override
        protected void jbInit()
        {
            chooser.setNewClass(false);
            // Only a settled selection copies the chosen class name into the new-class field, so
            // intermediate states during a mouse drag are skipped.
            chooser.getClassNamesList().addListSelectionListener(e -> {
                if(!e.getValueIsAdjusting()) {
                    newClassPanel.className.setText(chooser.getSelectedClass());
                }
            });

            newClassPanel.newButton.addActionListener(e -> {
                // Only a truly empty name is rejected with a message; a name made of spaces passes
                // on to the chooser.
                if(newClassPanel.className.getText().isEmpty()) {
                    ClientUtils.showErrorMessageDialog("Ведите название класса!");
                }
                else {
                    // The chooser needs the name before its new_class action runs.
                    chooser.setNewNameClass(newClassPanel.className.getText());
                    chooser.performAction("new_class");
                }
            });

            this.setLayout(new GridBagLayout());
            this.add(getTitlePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0, 0));
            this.add(getEventAndClassPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,0,5,0), 0, 0));
        }

        private JPanel getTitlePanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
            panel.add(titleText, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5), 0, 0));
            return panel;
        }

        private JPanel getEventAndClassPanel() {
            // Two equal columns, events on the left and classes on the right, with a minimum and
            // preferred height of 300.
            JPanel panel = new JPanel(new GridLayout(1, 2));
            panel.setMinimumSize(new Dimension(100, 300));
            panel.setPreferredSize(new Dimension(100,300));
            panel.add(getEventPanel());
            panel.add(getClassPanel());
            return panel;
        }

        private JPanel getEventPanel() {
            eventTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Fires on every change, including clearSelection. A null selection then shows an
            // empty event id.
            eventTypeList.addListSelectionListener(e -> {
                eventPanel.setEventClassName(eventTypeList.getSelectedValue());
            });

            // Unlocks an event list that the edit action disabled, then hides itself. It does
            // nothing while the list is already enabled.
            eventTitlePanel.getButton().addActionListener(e -> {
                if(!eventTypeList.isEnabled()) {
                    eventTypeList.setEnabled(true);
                    eventTitlePanel.getButton().setVisible(false);
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(eventTitlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(new JScrollPane(eventTypeList), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
            panel.add(new JLabel("Класс события: "), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(eventPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));

            return panel;
        }

        private JPanel getClassPanel() {

            // Same unlock step for the class side; it also re-enables the new-class field and
            // button.
            classTitlePanel.getButton().addActionListener(e -> {
                if(!chooser.isEnabled()) {
                    chooser.setEnabled(true);
                    classTitlePanel.getButton().setVisible(false);
                    newClassPanel.setEnabled(true);
                }
            });
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(classTitlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(chooser, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));
            panel.add(new JLabel("Создать новый класс обработчика: "), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));
            panel.add(newClassPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                                                           GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,5,5), 0, 0));

            return panel;
        }

        @Override
        protected void initActions() {

            new BGActionRefresh(this, f ->
            {
                // Restricts the chooser to classes matching the service's interface and superclass
                // before it reloads.
                chooser.setIfaceName(service.getInterfaceName());
                chooser.setSuperclassName(service.getSuperclassName());
                chooser.performAction("refresh");
            });

            new BGActionNew(this, (e) -> {
                // Outside global mode, nothing happens without a selected script. The combo is
                // locked so that the ok action saves under the same script that was chosen here.
                if(!global) {
                    if(scriptCombo.getSelectedItem() == null) return;
                    scriptCombo.setEnabled(false);
                }
                current = new EventScriptLink();
                titleText.setText("");

                // A new link starts with every field cleared and editable, so the change buttons
                // below are hidden.
                chooser.clearSelection();
                chooser.setEnabled(true);
                chooser.setToolTipText("Используйте двойной клик для создания/редактирования класса\"");
                eventTypeList.clearSelection();
                eventPanel.setEventClassName(null);
                eventTypeList.setEnabled(true);

                // Clears any list filter so that every event type can be picked.
                eventTypeList.resetFilter();

                newClassPanel.setEnabled(true);
                eventTitlePanel.getButton().setVisible(false);
                classTitlePanel.getButton().setVisible(false);
                performActionOpen();
            });

            new BGActionEdit(this, (e) -> {
                if(!global) {
                    if(scriptCombo.getSelectedItem() == null) return;
                }
                current = model.getSelectedRow();
                // A missing selection stops here, before the combo is locked or the editor is
                // opened.
                if(current == null) throw new BGMessageException("Выберите скрипт!");

                if(!global) scriptCombo.setEnabled(false);
                titleText.setText(current.getTitle());

                // An existing link's class is shown locked; the change-class button unlocks it.
                chooser.setSelectedItem(current.getClassName());
                chooser.setEnabled(false);
                chooser.setToolTipText("");

                // If the key is not in the map, for example because the type is no longer
                // returned, the list stays enabled and unfiltered so a type must be chosen, and
                // the event box shows an empty id.
                EventType eventType = eventTypeMap.get(current.getEventKey());
                if(eventType != null) {
                    eventTypeList.resetFilter();
                    eventTypeList.setSelectedValue(eventType, true);
                    eventTypeList.setEnabled(false);
                }
                eventPanel.setEventClassName(eventType);

                // Creating a class stays off until the change-class button is pressed.
                newClassPanel.setEnabled(false);
                eventTitlePanel.getButton().setVisible(true);
                classTitlePanel.getButton().setVisible(true);
                performActionOpen();
            });

            new BGActionDelete(this, (e) -> {
                // With no current link, nothing is deleted, but the editor is still closed and the
                // combo unlocked.
                if(current != null) {
                    service.deleteEventScriptLink(current.getId());
                    EventFunctionsPanel.this.performAction("refresh");
                    EventFunctionsPanel.this.performAction("script_selected");
                }
                scriptCombo.setEnabled(true);
                performActionClose();
            });

            new DefaultAction(this, "ok", "OK")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws Exception
                {
                    // All checks run before any setter, so a failed check leaves current unchanged
                    // and the editor open. The order of checks is event, then class, then title.
                    if(eventTypeList.getSelectedValue() == null) throw new BGMessageException("Не указано событие");
                    if(Utils.isBlankString(chooser.getSelectedClass())) throw new BGMessageException("Не указан \"Класс обработчика\"");

                    if(Utils.isBlankString(titleText.getText())) throw new BGMessageException("Не указано название скрипта");

                    current.setTitle(titleText.getText());
                    current.setClassName(chooser.getSelectedClass());
                    current.setEventKey(eventTypeList.getSelectedValue().toKey());
                    // A global link is saved with script id 0. Otherwise the combo item is read
                    // without a null check; this is only reached after the new or edit
                    // action has returned early on an empty combo.
                    current.setScriptId(global ? 0 : scriptCombo.getSelectedItem().getId());

                    // If the save throws, the steps after it are skipped and the editor stays open
                    // with the combo locked.
                    service.updateEventScriptLink(current);
                    EventFunctionEditor.this.performActionClose();

                    EventFunctionsPanel.this.performAction("refresh");
                    EventFunctionsPanel.this.performAction("script_selected");

                    scriptCombo.setEnabled(true);
                }
            };

            // Cancel hides the editor directly and discards the form's edits without touching the
            // service.
            new DefaultAction(this, "close", "Отмена")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws Exception
                {
                    scriptCombo.setEnabled(true);
                    editor.setVisible(false);
                }
            };
        }
    }

    /**
     * Field and button for naming and creating a new handler class; the editor wires the button.
     */
    class NewClassPanel
        extends JPanel
    {
        private JTextField className = new JTextField(30);
        private BGButton newButton = new BGButton("Создать...");
        NewClassPanel() {
            super(new GridBagLayout());
            add(className, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
            add(newButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,0,0), 0, 0));

        }

        /**
         * JPanel.setEnabled does not cascade to child components, so the field and button are
         * switched explicitly.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            // The field is made read-only rather than disabled.
            className.setEditable(enabled);
            newButton.setEnabled(enabled);
        }

        public JTextField getClassName()
        {
            return className;
        }

        public BGButton getNewButton()
        {
            return newButton;
        }
    }

    /**
     * Heading row with a left label that takes the spare width and a button at its natural size on
     * the right.
     */
    class TitlePanel
        extends JPanel
    {
        private JLabel label = new JLabel();
        private JButton button = new JButton();
        TitlePanel(String title, String buttonText) {
            super(new GridBagLayout());
            this.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,5), 0, 0));
            this.add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
            label.setText(title);
            button.setText(buttonText);
        }

        public JButton getButton()
        {
            return button;
        }
    }

    /**
     * Read-only display of the selected event's id, with a button that opens that class's javadoc
     * page in the system browser.
     */
    class EventPanel
        extends JPanel
    {

        private JTextField eventClassName = new JTextField(30);
        private BGButton docsButton = new BGButton("javadocs");

        EventPanel() {
            super(new GridBagLayout());
            add(eventClassName, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
            add(docsButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                       GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,5,0,0), 0, 0));

            // The background read before setEditable(false) is written back afterwards, so the
            // field keeps the colour it had while editable.
            final Color bgColor = eventClassName.getBackground();
            eventClassName.setEditable(false);
            eventClassName.setBackground(bgColor);
            // The button's action command carries the event id set by setEventClassName. An empty
            // id, or a desktop without browse support, makes the click do nothing.
            docsButton.addActionListener(ae -> {
                String className = ae.getActionCommand();
                if(className != null && !className.isEmpty()) {
                    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                        tryCall(() -> {
                            // Package dots become path separators: for example, an id of a.b.Event
                            // gives a/b/Event, and .html is then appended under a path that
                            // includes the active database's server version.
                            String path = className.replace('.', '/');
                            String version = DBInfoManager.getManager().getActiveDBInfo().getServerVersion();
                            desktop.browse(new URI("https://bgbilling.ru/v" + version + "/javadoc/" + path + ".html"));
                        });
                    }
                }
            });
        }

        public void setEventClassName(EventType eventType)
        {
            // A null type gives an empty string for both the text and the command, which turns the
            // docs button into a no-op.
            String className = eventType != null ? eventType.getEventId() : "";
            eventClassName.setText(className);
            docsButton.setActionCommand(className);
        }
    }

    /**
     * Rows are EventScriptLink beans. Columns map to bean properties, except the event column,
     * which shows a title resolved through eventTypeMap.
     */
    class EventScriptLinkTableModel
        extends BGTableModel<EventScriptLink>
    {
        public EventScriptLinkTableModel(String name)
        {
            super(name);
        }

        @Override
        protected void initColumns()
        {
            addColumn("Код", 80, 80, 80, "id", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Событие", -1, -1, -1, "eventId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Класс", -1, -1, -1, "className", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(EventScriptLink val, int column) throws Exception
        {
            // Index 2 is the third, event column. A key found in the map shows that type's title;
            // an unknown key k shows ??? (k).
            if(column == 2) {
                String key = val.getEventKey();
                EventType eventType = eventTypeMap.get(key);
                return (eventType != null) ? eventType.getTitle() : "??? (" + key + ")";
            }
            return super.getValue(val, column);
        }
    }
}
