/*
 * Shows the scripts attached to the current contract in a table and lets the user add, edit and
 * delete them. The refresh action fills a single, lazily created table model from
 * ContractScriptService for the context's contract id. The new and edit actions open
 * ScriptEditorDialog. On apply, the dialog checks its input, saves the ContractScript bean,
 * re-runs refresh and publishes an UpdateContractTreeEvent. Delete asks for confirmation, calls
 * the service by id and then refreshes. Both services are reached through holders whose get() is
 * called inside each action, not when the panel is built.
 */
package ru.seltevo.bgbilling.kernel.contract.script.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ContractScriptPanel
    extends BGUPanel {
    private WebServiceHolder<EventScriptService> eventScriptService = new WebServiceHolder<>(this, EventScriptService.class);
    private WebServiceHolder<ContractScriptService> contractScriptService = new WebServiceHolder<>(this, ContractScriptService.class);

    @Override
    protected void jbInit()
        throws Exception {
        BGUTable table = new BGUTable(getTableModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Links the table to the panel action registered under the name "edit", which BGActionEdit
        // in initActions supplies.
        BGSwingUtilites.handleEdit(table, this, "edit");

        setLayout(new GridBagLayout());
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    private ScriptTableModel tableModel = null;

    /**
     * Creates the model on first use and keeps returning the same instance, so jbInit and the
     * actions share one model. The class name is used as the model id.
     */
    private ScriptTableModel getTableModel() {
        if (tableModel == null) {
            tableModel = new ScriptTableModel(ScriptTableModel.class.getName());
        }
        return tableModel;
    }

    class ScriptTableModel
        extends BGTableModel<ContractScript> {

        public ScriptTableModel(String id) {
            super(id);
        }

        @Override
        protected void initColumns() {
            // After the id column, each column is keyed by a ContractScript property name
            // ("script", "period", "comment") together with its width settings and alignment.
            addColumnId();
            addColumn("Скрипт", 300, 400, 500, "script", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Период", 250, 250, 250, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", 250, 250, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Edits the ContractScript passed in as data. An id below 1 marks a record that has not been
     * saved yet, and that choice drives the defaults in doDialogPanel.
     */
    public class ScriptEditorDialog
        extends BGEditorDialog<ContractScript> {
        private List<IdTitle> scriptItems = null;
        private BGTextArea comment = new BGTextArea(6, 10);
        private BGUList<IdTitle> scriptList = new BGUList<>();
        private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

        public ScriptEditorDialog(String title, ContractScript data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            panel.add(getLeftPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getRightPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

            // The available scripts are fetched again every time the dialog panel is built. If the
            // call fails inside tryCall, scriptItems stays null and the list receives null.
            tryCall(() -> scriptItems = eventScriptService.get().getScriptList());
            scriptList.setData(scriptItems);

            ClientUtils.setListSelection(scriptList, data.getScriptId(), -1);
            // A new record starts with a period open from today and an empty comment. An existing
            // record shows its stored period and comment.
            periodPanel.setPeriod(data.getId() < 1 ? new Period(LocalDate.now(), null) : data.getPeriod());
            comment.setText(data.getId() < 1 ? "" : data.getComment());
        }

        private JPanel getLeftPanel() {
            scriptList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Скрипт:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(scriptList, 400, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        private JPanel getRightPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(periodPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
            panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

            return panel;
        }

        public boolean doApply()
            throws Exception {
            // Checks the script first and then the start date. Either failure shows a message and
            // returns false before any service call. An open end date is accepted.
            IdTitle scriptItem = scriptList.getSelectedValue();
            if (scriptItem == null) {
                ClientUtils.showErrorMessageDialog("Не указан скрипт!");
                return false;
            }

            Period period = periodPanel.getPeriod();
            if (period.getDateFrom() == null) {
                ClientUtils.showErrorMessageDialog("Не указана начальная дата периода!");
                return false;
            }

            // The fields are copied onto the same data bean, with the contract id taken from the
            // panel context. The one update call serves both new and edited records. Refresh and
            // the tree event run only after that call returns.
            return tryCallBoolean(() -> {
                data.setContractId(getContext().getContractId());
                data.setScriptId(scriptItem.getId());
                data.setPeriod(period);
                data.setComment(comment.getText());

                contractScriptService.get().contractScriptUpdate(data);

                performAction("refresh");
                EventBus.publish(new UpdateContractTreeEvent(getContext().getModuleId(), getContext().getContractId()));
            });
        }
    }

    @Override
    protected void initActions() {
        // Replaces the table contents with the current script list of the contract from the
        // context.
        new BGActionRefresh(this, e ->
        getTableModel().setData(contractScriptService.get().contractScriptList(getContext().getContractId()))
        );

        new BGActionNew(this, e -> new ScriptEditorDialog("Добавление скрипта", new ContractScript()).open());

        new BGActionEdit(this, e -> showEditDialog(getTableModel(), ScriptEditorDialog.class, "Редактирование скрипта"));

        // Works only on the selected row. With nothing selected it shows an error. Rows with a
        // non-positive id are ignored, and refresh runs after the delete attempt even if tryCall
        // caught a failure.
        new BGActionDelete(this, e -> getTableModel().optSelectedRow().ifPresentOrElse(contractScript -> {
            int id = contractScript.getId();
            if (id > 0 && ClientUtils.confirmDelete("скрипт")) {
                tryCall(() -> contractScriptService.get().contractScriptDelete(id));
                performAction("refresh");
            }
        }, () -> ClientUtils.showErrorMessageDialog("Выберите скрипт для удаления")));
    }
}
