/*
 * Shows action groups from RoleService in a table and lets the user refresh, create, edit and
 * delete them. The table model built in jbInit is shared with the actions, which check it for null
 * and reload it through the "refresh" action after each change. The editor dialog wraps the
 * filling of an ActionsPanel in an Async task and waits on it in doApply before reading the
 * selection, then saves through updateBGSActionGroup. When finished request recordings exist, a
 * sub-panel turns the actions of a chosen recording into BGSAction entries and merges them into
 * the editor's selection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.admin.bgsecure.ActionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;

/**
 * Панель управления группами действий
 */
public class BGSActionGroupPanel extends BGUPanel
{
    /**
     * Supplies the group list and the recordings, and receives updates and deletions.
     */
    private final RoleService roleService;
    /**
     * Stays null until jbInit runs, which is why the refresh action and getSelectedGroup check it.
     */
    private BGSActionGroupTableModel tableModel;

    public BGSActionGroupPanel(RoleService roleService)
    {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit() throws Exception
    {
        tableModel = new BGSActionGroupTableModel();
        BGUTable table = new BGUTable(tableModel);
        // Ties table editing to the action named "edit", which is registered in initActions.
        BGSwingUtilites.handleEdit(table, this, "edit");

        this.setLayout(new GridBagLayout());

        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 0), 0, 0));
    }

    @Override
    protected void initActions()
    {
        // Replaces all table rows with a fresh list from the service. Nothing happens if jbInit
        // has not created the model yet.
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            if (tableModel != null) {
                tableModel.setData(roleService.getBGSActionGroups());
            }
        });

        // A new group starts as an empty bean and is saved by the same updateBGSActionGroup call
        // used for edits.
        new AbstractBGUPanel.BGActionNew(this, e -> new BGSActionGroupEditor(new BGSActionGroup()).open());
        new AbstractBGUPanel.BGActionEdit(this, e -> getSelectedGroup().ifPresent(group -> new BGSActionGroupEditor(group).open()));
        new AbstractBGUPanel.BGActionDelete(this, e -> getSelectedGroup().ifPresent(group -> {
            // Deletion needs confirmation against the group title. Because refresh follows delete
            // inside one lambda, an exception from delete skips the refresh.
            if (ClientUtils.confirmDelete(group.getTitle())) {
                tryCall(() -> {
                    roleService.deleteBGSActionGroup(group);
                    performAction("refresh");
                });
            }
        }));
    }

    /**
     * Empty when there is no model or when getSelectedRow returns null, since map turns a null
     * result into an empty Optional.
     */
    private Optional<BGSActionGroup> getSelectedGroup()
    {
        return Optional.ofNullable(tableModel).map(model -> model.getSelectedRow());
    }

    class BGSActionGroupEditor extends BGEditorDialog<BGSActionGroup>
    {
        private final JTextField title = new JTextField();
        private final ActionsPanel actionsPanel = new ActionsPanel();
        private final JToggleButton selectFromRecord = new JToggleButton("Выбрать из записи действий пользователей");
        /**
         * Set in doDialogPanel; doApply calls get on it, so doDialogPanel must run first.
         */
        private Async<Void> load;

        public BGSActionGroupEditor(BGSActionGroup data)
        {
            super("Редактор группы", data);
            // Kept disabled until the load task has filled the actions panel, so a recording
            // cannot be merged into an empty panel.
            this.selectFromRecord.setEnabled(false);
        }

        public void doDialogPanel()
        {
            // Initializes the actions panel for the current module, fills it, and marks the
            // group's stored actions. The toggle is enabled only as the last step.
            load = Async.of((ThrowingRunnable) () -> {
                actionsPanel.init(BGSActionGroupPanel.this.getContext().getModule(), 0);
                actionsPanel.setData();
                actionsPanel.setSelectedActions(data.getActions());
                selectFromRecord.setEnabled(true);
            });
            panel.add(new JLabel("Название группы действий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
                    1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 3), 0,
                    0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
            panel.add(new JLabel("Выберите действия"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1,
                    1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));
            panel.add(actionsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 3, 0, 3), 0, 0));
            // Adds the recording controls below the fixed rows. Errors go through the outer
            // panel's tryCall.
            BGSActionGroupPanel.this.tryCall(() -> initRequestRecordLogPanel());
            title.setText(data.getTitle());
        }

        private void initRequestRecordLogPanel() throws Exception
        {

            // A recording counts as finished only if it has an end time. With no finished
            // recordings, neither the toggle nor the sub-panel is added.
            final List<RequestRecordLog> requestRecordLogList = roleService.searchRequestRecordLogList()
                    .getList()
                    .stream()
                    .filter(rec -> rec.getEndRecordingTime() != null)
                    .collect(Collectors.toList());
            if (Utils.notEmptyCollection(requestRecordLogList)) {
                final SelectFromRecordPanel selectFromRecordPanel = new SelectFromRecordPanel(actionsPanel);
                // The toggle state controls whether the sub-panel is visible; the sub-panel starts
                // hidden.
                selectFromRecord.addActionListener(e -> selectFromRecordPanel.setVisible(selectFromRecord.isSelected()));
                panel.add(selectFromRecord, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
                panel.add(selectFromRecordPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 0, 3), 0, 0));
            }
        }

        @Override
        public boolean doApply() throws Exception
        {
            // A null or blank title stops the apply with a message and returns false, so nothing
            // is saved.
            if (Utils.isBlankString(title.getText())) {
                ClientUtils.showErrorMessageDialog("Укажите название группы действий!");
                return false;
            }
            data.setTitle(title.getText().trim());
            // The selection is taken only once the load has marked the group's stored actions.
            load.get();
            data.setActions(actionsPanel.getSelectedActions());
            // The dialog's apply result is whatever tryCallBoolean returns. Refresh runs only if
            // the update did not throw.
            return BGSActionGroupPanel.this.tryCallBoolean(() -> {
                roleService.updateBGSActionGroup(data);
                BGSActionGroupPanel.this.performAction("refresh");
            });
        }
    }

    class BGSActionGroupTableModel extends BGTableModel<BGSActionGroup>
    {
        public BGSActionGroupTableModel()
        {
            // The model is identified by its class name.
            super(BGSActionGroupTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // Besides the id column, the only column is the left-aligned title, bound to the
            // "title" property.
            addColumn("Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Панель выбора действий из записи действий пользователей
     */
    private final class SelectFromRecordPanel extends JPanel
    {
        public SelectFromRecordPanel(ActionsPanel actionsPanel)
        {
            super();
            setLayout(new GridBagLayout());
            // Takes the outer panel's context.
            RequestRecordLogTable requestRecordLogTable = new RequestRecordLogTable(BGSActionGroupPanel.this.getContext());
            final BGButton select = new BGButton("Добавить в набор");
            select.addActionListener(e -> {
                // The button does nothing when no recording is selected.
                final RequestRecordLog log = requestRecordLogTable.getSelectedRequest();
                if (log != null) {
                    final Set<RecordAction> actionsFromLog = log.getActions();
                    final List<BGSAction> newActions = new ArrayList<>();
                    // Each recorded action becomes a BGSAction that has only its module id and
                    // action id set. For example, a recording holding module 3 action 7 and module
                    // 3 action 9 yields two new entries.
                    for (RecordAction recordAction : actionsFromLog) {
                        final BGSAction bgsAction = new BGSAction();
                        bgsAction.mid = recordAction.getModuleId();
                        bgsAction.actionID = recordAction.getActionId();
                        newActions.add(bgsAction);
                    }
                    // The current selection is kept and the new entries are appended; this code
                    // does not remove duplicates.
                    final List<BGSAction> selectedActions = actionsPanel.getSelectedActions();
                    selectedActions.addAll(newActions);
                    actionsPanel.setSelectedActions(selectedActions);
                    // The sub-panel hides itself after merging, but the toggle's selected state is
                    // left as it was.
                    setVisible(false);
                }
            });
            add(new JScrollPane(requestRecordLogTable),
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
            add(select, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            // Lists every recording the service returns, not only the finished ones counted in
            // initRequestRecordLogPanel.
            BGSActionGroupPanel.this.tryCall(() -> requestRecordLogTable.setData(roleService.searchRequestRecordLogList().getList()));
            // Starts hidden, so it appears only when the toggle is selected.
            setVisible(false);
        }
    }
}
