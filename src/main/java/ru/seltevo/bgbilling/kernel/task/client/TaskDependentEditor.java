/*
 * Dialog that creates or edits a dependent scheduled task: its module, status, priority, task
 * class, parameters and comment. doDialogPanel fills the controls from the parent
 * SchedulerTaskPanel (module list, priority list, scheduler service) and from the edited
 * DependentTask. Choosing a module loads that module's available tasks, and choosing a task loads
 * its parameter descriptions. Parameters appear two ways over one config text: a table built by
 * loadTaskParameters, whose rows are edited in ParameterEditor and written back into the text
 * through updateConfigParam, and the raw text itself. doApply checks that a module and a task are
 * chosen, then copies every control into the DependentTask; cancelling sets it to null.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTextArea;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.model.ParameterTableModel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class TaskDependentEditor extends BGEditorDialog<DependentTask> {

    private final BGUComboBox<KeyValue> modules = new BGUComboBox<>();
    private BGComboBox<TaskStatus> statusComboBox = new BGComboBox<>();
    private BGUComboBox<IdTitle> priorityComboBox = new BGUComboBox<>();
    private BGUList<KeyValue> taskList = new BGUList<>();
    private BGConfigEditorPane params = new BGConfigEditorPane();
    private BGTextArea comment = new BGTextArea(2, 60);
    /**
     * Supplies the module list, the priority list and the scheduler service; doDialogPanel and
     * loadTaskParameters both read it.
     */
    private SchedulerTaskPanel parentPanel;
    private JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Holds one JSONObject per task parameter with key, defaultValue, title and current value.
     * Only loadTaskParameters rebuilds it, so typing in the raw config tab does not change the
     * table until the next reload.
     */
    private ParameterTableModel parameterTableModel = new ParameterTableModel();
    /**
     * A separate list: the id 0 entry goes in first and the parent's entries are appended, which
     * leaves the parent's own list unchanged.
     */
    private List<IdTitle> priorityItems = new ArrayList<>();

    public TaskDependentEditor(String title, DependentTask data, SchedulerTaskPanel schedulerTaskPane) {
        super(title, data);
        this.parentPanel = schedulerTaskPane;
    }

    public void doDialogPanel() {
        // Entries whose key is "-1" become BGUComboBox separators carrying their label; the double
        // cast through Object only lets them sit in a KeyValue list. All other entries are copied
        // into new KeyValue objects.
        modules.setData(parentPanel.modules.stream()
                .map(current -> "-1".equals(current.getKey())?
                        (KeyValue) (Object) new BGUComboBox.Separator(current.getValue()):
                        new KeyValue(current.getKey(), current.getValue()))
                .toList());

        taskList.addListSelectionListener(e -> {
            // Parameters are reloaded once the selection has settled, whether it was changed by
            // mouse, keyboard or code; a list refill that clears the selection loads nothing. The
            // loaded parameters start from the defaults because the current config text is not
            // passed in.
            if (!e.getValueIsAdjusting() && taskList.getSelectedValue() != null) {
                loadTaskParameters(taskList.getSelectedValue().getKey(), "");
            }
        });

        // Only SELECTED events are handled, so the deselect event that comes with each change does
        // nothing.
        modules.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                KeyValue moduleValue = modules.getSelectedItem();
                if (moduleValue != null && moduleValue.getKey() != null && !moduleValue.getKey().equals("-1")) {
                    try {
                        taskList.setData(parentPanel.getSchedulerService().getAvailableSchedulerTasks(moduleValue.getKey()));
                        // After the refill, the edited task's class name is reselected if this
                        // module offers it; that selection fires the list listener and reloads the
                        // parameters.
                        ClientUtils.setKeyValueListSelection(taskList, data.getClassName(), null);
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                } else {
                    // A "-1" key, a null key or no selection clears the task list instead of
                    // querying the service.
                    taskList.setData(new ArrayList<>());
                }
            }
        });

        // Id 0 is offered first; doApply stores its id 0 like any other priority.
        priorityItems.add(new IdTitle(0, "пакета"));
        priorityItems.addAll(parentPanel.priorityItems);
        priorityComboBox.setData(priorityItems);

        statusComboBox.setModel(new DefaultComboBoxModel<>(TaskStatus.values()));

        taskList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        taskList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                component.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
                return component;
            }
        });
        taskList.setBounds(2, 2, 2, 2);

        tabbedPane.add("Параметры", getParamTablePanel());
        tabbedPane.add("Конфиг", BGSwingUtilites.wrapScrollPane(params, 800, 100));

        panel.add(getTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(taskList, 810, 180), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        panel.add(tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 0, 5), 0, 0));

        panel.add(new JLabel("Комментарий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
        panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 10, 5), 0, 0));

        // Module keys carry a "p" prefix for plugins: a plugin with module id 5 is looked up as
        // "p5", a non-plugin as "5". doApply reverses this.
        String idKey = data.isPlugin() ? "p" + data.getModuleId() : String.valueOf(data.getModuleId());
        for (KeyValue item : parentPanel.modules) {
            if (idKey.equals(item.getKey())) {
                // When this changes the selection, the module listener above runs and loads the
                // task list. Reselecting the class then reloads the parameters from defaults.
                modules.setSelectedItem(item);
                break;
            }
        }

        for (IdTitle item : priorityItems) {
            // Priority 0 matches the entry added first; a priority with no matching id leaves the
            // combo's current selection.
            if (item.getId() == data.getPriority()) {
                priorityComboBox.setSelectedItem(item);
                break;
            }
        }

        statusComboBox.setSelectedItem(data.getTaskStatus());

        params.setText(data.getParams());
        comment.setText(data.getComment());

        // выбор модуля и задачи доступен только для задачи без модуля
        boolean createMode = (data.getModuleId() == -2);
        modules.setEnabled(createMode);
        taskList.setEnabled(createMode);

        // This call must come last. The module selection above may already have reloaded the
        // parameters from defaults, and this call rebuilds the table from the task's stored config
        // text.
        loadTaskParameters(data.getClassName(), data.getParams());
    }

    /**
     * Builds the parameter table for a task class. The parameter descriptions come from the
     * scheduler service as a JSON array, and each one gets a "value" taken from the
     * newline-separated config text, falling back to its defaultValue. On any failure an error
     * dialog is shown and the table keeps its previous rows.
     */
    private void loadTaskParameters(String taskName, String fullParams) {
        try {
            Preferences params = new Preferences(fullParams, "\n");
            JSONArray jsonParams = new JSONArray(parentPanel.getSchedulerService().getTaskParameters(taskName));
            List<JSONObject> paramsList = new ArrayList<>();
            for (int i = 0; i < jsonParams.length(); i++) {
                JSONObject jsonParam = jsonParams.getJSONObject(i);
                String key = jsonParam.optString("key");
                String defaultValue = jsonParam.optString("defaultValue");
                // put returns the same object, so the descriptor itself, now holding "value", is
                // what gets listed.
                paramsList.add(jsonParam.put("value", params.get(key, defaultValue)));
            }
            parameterTableModel.setData(paramsList);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Writes one parameter's value into the raw config text through Utils.updateConfigParam, which
     * is also given the parameter's default.
     */
    private void updateConfigParam(JSONObject jsonParam) {
        params.setText(Utils.updateConfigParam(params.getText(), jsonParam.optString("key"), jsonParam.optString("value"), jsonParam.optString("defaultValue")));
    }

    private JPanel getParamTablePanel() {
        BGUTable table = new BGUTable(parameterTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double click opens the editor, and it opens on the row currently
                // selected.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    new ParameterEditor("Редактор параметра", parameterTableModel.getSelectedRow()).open();
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(BGSwingUtilites.wrapScrollPane(table, 500, 100), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        return panel;
    }

    private JPanel getTopPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Модуль: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(modules, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(new JLabel("Статус: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 5), 0, 0));
        panel.add(statusComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(new JLabel("Приоритет: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 5), 0, 0));
        panel.add(priorityComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        return panel;
    }

    @Override
    public boolean doApply() throws Exception {
        String moduleKey = modules.getSelectedItem() != null ? modules.getSelectedItem().getKey() : null;
        // An empty module combo or the "-2" key of a task with no module is rejected before
        // anything is written to data.
        if (moduleKey == null || "-2".equals(moduleKey)) {
            ClientUtils.showErrorMessageDialog("Выберите модуль");
            return false;
        }

        KeyValue task = taskList.getSelectedValue();
        if (task == null) {
            ClientUtils.showErrorMessageDialog("Выберите задачу");
            return false;
        }

        // Reverses the key built in doDialogPanel: "p12" gives plugin true and id 12, while "7"
        // gives plugin false and id 7.
        data.setPlugin(moduleKey.startsWith("p"));
        data.setModuleId(Utils.parseInt(data.isPlugin() ? moduleKey.substring(1) : moduleKey));
        data.setTaskStatus((TaskStatus) statusComboBox.getSelectedItem());
        data.setClassName(task.getKey());
        data.setTitle(task.getValue());
        // The raw config text is saved, not the table; table edits reach it only through
        // updateConfigParam.
        data.setParams(params.getText());
        data.setPriority(priorityComboBox.getSelectedItem().getId());
        data.setComment(comment.getText());

        return true;
    }

    class ParameterEditor extends BGEditorDialog<JSONObject> {

        private JTextField paramKeyField = new JTextField(30);
        private JTextField paramValueField = new JTextField(30);
        private JTextArea paramTitle = new JTextArea(3, 30);

        public ParameterEditor(String title, JSONObject jsonParam) {
            super(title, jsonParam);
        }

        public void doDialogPanel() {
            // The background is read before setEditable(false) and set again after it, so the
            // read-only key field keeps its normal colour.
            Color color = paramKeyField.getBackground();
            paramKeyField.setEditable(false);
            paramKeyField.setBackground(color);

            paramTitle.setEditable(false);
            paramTitle.setMargin(new Insets(3, 3, 3, 3));

            addFieldV("Параметр:", paramKeyField);
            addFieldV("Значение:", paramValueField);
            addFieldV("Описание:", BGSwingUtilites.wrapScrollPane(paramTitle, 500, 100));

            paramKeyField.setText(data.optString("key"));
            paramValueField.setText(data.optString("value"));
            // The default value is shown above the parameter's description, separated by a blank
            // line.
            paramTitle.setText("Значение по умолчанию: " + data.optString("defaultValue") + "\n\n"+data.optString("title"));
        }

        public boolean doApply() throws Exception {
            // The new value goes into the parameter object, then into the config text, and the
            // table is then told to redraw all its rows.
            data.put("value", paramValueField.getText());
            TaskDependentEditor.this.updateConfigParam(data);
            TaskDependentEditor.this.parameterTableModel.fireTableDataChanged();
            return true;
        }
    }

    @Override
    protected BGOptionPane getBGOptionPane() {
        return new BGOptionPane(panel, title) {
            @Override
            protected void doCancel() {
                // Cancelling sets data to null, so after a cancelled dialog the edited task reads
                // as null.
                TaskDependentEditor.this.data = null;
            }
        };
    }
}
