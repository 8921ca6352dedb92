/*
 * Shows a contract's tariffs in a table and lets the user add, edit, copy, change, close and
 * delete them, with tabs below for the tariff variables and counters of the clicked row. The
 * refresh action loads the contract's domain, its default tariff group and the tariff list, and
 * stores domainId and tariffGroupId; the group dialog and ContractTariffDialog read those fields
 * later. New, edit, copy and change all open ContractTariffMaster, which fetches master data for
 * its mode and the chosen filter, edits a few parameter rows, saves on apply and then triggers
 * refresh. Copy and change read the saved id and period back from the shared IdPeriod and cut the
 * old tariff's period so the two do not overlap.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Contract tab built in two steps: the constructor creates the variable and counter panels, and
 * jbInit builds the table and layout around them, so jbInit must run before any action that
 * touches tableModel.
 */
public class ContractCommonTariff extends BGUPanel {

    /**
     * Domain of the contract as of the last refresh, 0 when the contract was not found; the
     * default-group dialog offers only groups of domain 0 or of this domain.
     */
    private int domainId = 0;

    /**
     * Id of the contract's default tariff group, 0 when none is set or the directory does not know
     * the group; preselects entries in the group dialog and in ContractTariffDialog's group
     * filter.
     */
    private int tariffGroupId = 0;

    /**
     * Read-only display of the default group title, written by refresh and by the group dialog's
     * OK button.
     */
    private JTextField tariffGroupTitle;

    /**
     * Stays null until jbInit creates it, so the table and every action reading the selected row
     * depend on jbInit having run.
     */
    private ContractCommonTariffTableModel tableModel;

    private TariffCounterPanel tariffCounterPanel;

    private TariffVariablePanel tariffVariablePanel;

    /**
     * The two sub-panels are built here because getTariffExtraPanel places these same instances in
     * tabs and the row-click handler updates them.
     */
    public ContractCommonTariff() {
        super();
        this.tariffGroupTitle = new JTextField();
        this.tableModel = null;
        this.tariffCounterPanel = new TariffCounterPanel();
        this.tariffVariablePanel = new TariffVariablePanel();
    }

    @Override
    protected void jbInit() throws Exception {
        // Its constructor fetches the tariff plan and tariff group directories used to render
        // titles.
        this.tableModel = new ContractCommonTariffTableModel();
        BGUTable table = new BGUTable(this.tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One handler serves three gestures: right click for the popup menu, left click to load
        // variables and counters, and a double click of any button to edit.
        table.addMouseListener(
                new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // The menu appears only when the right click lands on the row that is
                        // already selected, because every menu item acts on the selected row
                        // rather than on the row under the pointer.
                        if (getPopupMenu() != null
                                && SwingUtilities.isRightMouseButton(e)
                                && table.getSelectedRow() == table.rowAtPoint(e.getPoint())) {
                            getPopupMenu().show(table, e.getX(), e.getY());
                        }
                        if (SwingUtilities.isLeftMouseButton(e)) {
                            // Ids of 0 or below are skipped, so only a saved tariff loads its
                            // variables and counters into both tabs.
                            tableModel.optSelectedRow().map(ContractTariff::getId).filter(id -> id > 0).ifPresent(id -> {
                                tariffVariablePanel.showTariffVariables(id);
                                tariffCounterPanel.showTariffCounters(id);
                            });
                        }
                        // A double left click also passes the left-click branch above on each
                        // click, so the tabs are loaded before the editor opens.
                        if (e.getClickCount() == 2) {
                            performAction("edit");
                        }
                    }
                });
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), getTariffExtraPanel(), 500L);
        setLayout(new GridBagLayout());
        // The group header gets no vertical weight and the split pane takes all remaining height.
        add(getTariffGroupPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        add(splitPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getTariffExtraPanel()
    {
        // Both tabs show the shared panel instances, so what the row click loads appears here.
        JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.add(tariffVariablePanel, "Тарифные переменные");
        tabbedPane.add(tariffCounterPanel, "Тарифные счетчики");

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(5, 3, 3, 3), 0, 0));

        return panel;
    }

    /**
     * Builds the header row: label, non-editable group title and an edit button bound to the
     * editTariffGroup action.
     */
    private JPanel getTariffGroupPanel() {
        Font font = tariffGroupTitle.getFont();
        // The background is read before disabling and applied again afterwards, so the disabled
        // field keeps the colour it had.
        Color bgColor = tariffGroupTitle.getBackground();

        tariffGroupTitle.setEnabled(false);
        tariffGroupTitle.setBackground(bgColor);
        tariffGroupTitle.setHorizontalAlignment(JTextField.CENTER);
        tariffGroupTitle.setFont(new Font(font.getFamily(), Font.BOLD, font.getSize()));

        JButton button = new JButton(ClientUtils.getIcon("edit"));
        // Runs the action registered under this name in initActions, which opens the group
        // selection dialog.
        button.addActionListener(e -> performAction("editTariffGroup"));

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Группа тарифов по умолчанию:"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 1., GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(tariffGroupTitle,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(button,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        return panel;
    }

    @Override
    protected void getPopupMenuItems() {
        // Each item reads the selected row itself; the table shows this menu only over the
        // selected row.
        popupMenu.add("Скопировать тариф").addActionListener(this::copyMenuItem);
        popupMenu.add("Сменить тариф").addActionListener(this::changeMenuItem);
        popupMenu.add("Закрыть тариф (сегодня)").addActionListener(this::closeMenuItem);
    }

    /**
     * Copies the selected tariff through the master in COPY mode, then shortens the old tariff's
     * period and copies its variable values to the new tariff.
     */
    private void copyMenuItem(ActionEvent e) {
        ContractTariff oldContractTariff = tableModel.getSelectedRow();
        if (oldContractTariff == null) {
            return;
        }

        tryCall(() -> {
            ContractTariffMaster contractTariffMaster = new ContractTariffMaster("Редактор тарифа",
                    ContractTariffMasterDataMode.COPY, new IdPeriod(oldContractTariff.getId()));
            contractTariffMaster.open();
            // Returns the same IdPeriod passed in above; doApply replaces its id with the saved
            // tariff's id and sets its period.
            IdPeriod idPeriod = contractTariffMaster.getData();
            // The IdPeriod starts with the selected tariff's id and a null period, so the period
            // branch below runs only after doApply has stored a period.
            if (idPeriod.getId() > 0) {
                ContractTariffService contractTariffService = getContext().getWebService(ContractTariffService.class, 0);
                //если есть захват периода, обновим текущий период у старого тарифа
                Period newPeriod = idPeriod.getPeriod();
                if (newPeriod != null) {
                    LocalDate fromDate = newPeriod.getLocalDateFrom();
                    Period oldPeriod = oldContractTariff.getPeriod();
                    // The old tariff is cut only when the new start is later than the old start or
                    // the old one has no start; for a copy starting on the 10th the old tariff
                    // gets an end on the 9th, while a copy starting on or before the old start
                    // leaves the old period as is.
                    if (fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
                        // Changes the period object held by the table row itself, then sends the
                        // whole row to the server.
                        oldPeriod.setLocalDateTo(fromDate.minusDays(1));
                        tryCall(() -> {
                            contractTariffService.contractTariffUpdate(oldContractTariff);
                            performAction("refresh");
                        });
                    }
                }

                // Only variables holding a value are carried over; each one is given the id in
                // idPeriod and stored with contractTariffVarUpdate.
                for (ContractTariffVar contractTariffVar : contractTariffService.contractTariffVars(oldContractTariff.getId())
                        .stream()
                        .filter(tariffVar -> tariffVar.getValue() != null)
                        .toList()) {
                    contractTariffVar.setContractTariffId(idPeriod.getId());
                    contractTariffService.contractTariffVarUpdate(contractTariffVar);
                }
            }
        });
    }

    /**
     * Same flow as copyMenuItem in CHANGE mode, except that no tariff variables are copied
     * afterwards.
     */
    private void changeMenuItem(ActionEvent e) {
        ContractTariff oldContractTariff = tableModel.getSelectedRow();
        if (oldContractTariff == null) {
            return;
        }

        tryCall(() -> {
            ContractTariffMaster contractTariffMaster = new ContractTariffMaster("Редактор тарифа",
                    ContractTariffMasterDataMode.CHANGE, new IdPeriod(oldContractTariff.getId()));
            contractTariffMaster.open();
            IdPeriod idPeriod = contractTariffMaster.getData();

            if (idPeriod.getId() > 0) {
                //если есть захват периода, обновим текущий период у старого тарифа
                Period newPeriod = idPeriod.getPeriod();
                if (newPeriod != null) {
                    LocalDate fromDate = newPeriod.getLocalDateFrom();
                    Period oldPeriod = oldContractTariff.getPeriod();
                    // Same rule as in copy: a new start after the old start, or an old tariff with
                    // no start, closes the old tariff the day before the new start.
                    if (fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
                        oldPeriod.setLocalDateTo(fromDate.minusDays(1));
                        tryCall(() -> {
                            getContext()
                                    .getWebService(ContractTariffService.class)
                                    .contractTariffUpdate(oldContractTariff);
                            performAction("refresh");
                        });
                    }
                }
            }
        });
    }

    /**
     * Sets the selected tariff's end to today and saves it; a row without a period is ignored
     * silently.
     */
    private void closeMenuItem(ActionEvent e) {
        ContractTariff contractTariff = tableModel.getSelectedRow();
        if (contractTariff == null) {
            return;
        }

        Period period = contractTariff.getPeriod();
        if (period == null) {
            return;
        }

        LocalDate now = LocalDate.now();
        // A positive compareTo means the start is after today, which would end the tariff before
        // it begins; a start of today gives 0 and a one-day period ending today.
        if (period.getLocalDateFrom() != null && period.getLocalDateFrom().compareTo(now) >= 1) {
            ClientUtils.showErrorMessageDialog("Окончание тарифа раньше начала!");
        } else {
            // Whatever end date the tariff had, later or earlier, is replaced by today.
            period.setLocalDateTo(now);
            tryCall(() -> {
                getContext()
                        .getWebService(ContractTariffService.class)
                        .contractTariffUpdate(contractTariff);
                performAction("refresh");
            });
        }
    }

    @Override
    protected void initActions() {

        // Reload order: contract and its domain, then default group, then the tariff list; the two
        // id fields are written here for the dialogs to read later.
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            int contractId = getContext().getContractId();
            Contract contract = getContext().getWebService(ContractService.class).contractGet(contractId);

            domainId = contract != null ? contract.getDomainId() : 0;
            // Reset first so that a missing group record or a group absent from the directory
            // leaves 0 and the placeholder title.
            tariffGroupId = 0;

            String title = "<не установлена>";

            ContractTariffGroup contractTariffGroup = getContext().getWebService(ContractTariffService.class).contractTariffGroupGet(contractId);
            if (contractTariffGroup != null) {
                // The id is stored only when the directory knows the group, so a group id unknown
                // to the directory is treated like no group at all.
                TariffGroup tariffGroup = getContext().getDirectory(TariffGroup.class).get(contractTariffGroup.getTariffGroupId());
                if (tariffGroup != null) {
                    title = tariffGroup.getTitle();
                    tariffGroupId = contractTariffGroup.getTariffGroupId();
                }
            }

            tariffGroupTitle.setText(title);
            tableModel.setData(getContext().getWebService(ContractTariffService.class).contractTariffList(contractId, null, 0, 0));
        }).setIcon(ClientUtils.getIcon("refresh"));

        // Id 0 tells the master there is no existing tariff; its doApply refreshes the panel
        // itself, so nothing follows open.
        new AbstractBGUPanel.BGActionNew(this, e -> {
            ContractTariffMaster contractTariffMaster = new ContractTariffMaster("Редактор тарифа",
                    ContractTariffMasterDataMode.NEW, new IdPeriod(0));
            contractTariffMaster.open();
        });

        // Opens the master on the selected tariff, or reports that a tariff must be chosen first.
        new AbstractBGUPanel.BGActionEdit(this, e -> {
            tableModel.optSelectedRow().ifPresentOrElse(tariff -> {
                ContractTariffMaster contractTariffMaster = new ContractTariffMaster("Редактор тарифа",
                        ContractTariffMasterDataMode.EDIT, new IdPeriod(tariff.getId()));
                contractTariffMaster.open();
            }, () -> {
                ClientUtils.showErrorMessageDialog("Выберите тариф для редактирования");
            });
        });

        // With no selection it returns before refreshing; otherwise it refreshes whether or not
        // the deletion was confirmed.
        new AbstractBGUPanel.BGActionDelete(this, e -> {
            ContractTariff contractTariff = tableModel.getSelectedRow();
            if (contractTariff == null) {
                return;
            }
            if (ClientUtils.confirm("Удалить тариф?", "Удаление")) {
                tryCall(() -> {
                    getContext()
                            .getWebService(ContractTariffService.class)
                            .contractTariffDelete(contractTariff.getId());
                    // After deleting, the variables tab is cleared and refiltered so it no longer
                    // shows the removed tariff's values, and the contract tree is told to update.
                    tariffVariablePanel.clearContractTariffVars();
                    tariffVariablePanel.doFilterTariffVariables();
                    EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
                });
            }
            performAction("refresh");
        });

        // The action name must match the one the header button passes to performAction.
        new AbstractBGUPanel.BGDefaultAction(this, "editTariffGroup", "Редактировать группу тарифов", e -> {
            getContractTariffGroupDialog().setVisible(true);
        });
    }

    /**
     * Builds a new selection dialog on each call; the list holds the contract's tariff groups
     * minus id -1, limited to domain 0 or the domain stored by the last refresh, with the current
     * default preselected.
     */
    private JDialog getContractTariffGroupDialog() {
        BGUList<IdTitle> tariffGroups = new BGUList<>();
        tariffGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tryCall(() -> {
            List<IdTitle> listData = new ArrayList<>();
            getContext().getWebService(ContractTariffService.class, 0)
                    .contractTariffGroupList(getContext().getContractId()).stream()
                    .filter(t -> t.getId() != -1)
                    .filter(t -> t.getDomainId() == 0 || t.getDomainId() == domainId)
                    .forEach(g -> listData.add(g.toIdTitle()));
            tariffGroups.setData(listData);
            // Preselects the entry whose id equals tariffGroupId; with 0 or an id not in the list,
            // nothing is selected.
            for (IdTitle idTitle : listData) {
                if (idTitle.getId() == tariffGroupId) {
                    tariffGroups.setSelectedValue(idTitle, true);
                    break;
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(BGSwingUtilites.wrapScrollPane(tariffGroups, 500, 250),
                new GridBagConstraints(0, 1, 1, 1
                        , 1., 1.
                        , GridBagConstraints.EAST, GridBagConstraints.BOTH
                        , new Insets(3, 0, 0, 0), 0, 0));

        BGOptionPane optionPane = new BGOptionPane(panel, "Выбор группы тарифов по умолчанию");
        JDialog dialog = optionPane.getDialog();
        ((JButton) optionPane.getOptions()[0]).addActionListener(e -> {
            IdTitle idTitle = tariffGroups.getSelectedValue();
            if (idTitle == null) {
                ClientUtils.showErrorMessageDialog("Выберите \"Группу тарифов\"!");
                return;
            }
            tryCall(() -> {
                // If this call throws, the lines after it do not run, so the local id, title and
                // open dialog stay unchanged; on success the header is updated directly without a
                // refresh.
                getContext().getWebService(ContractTariffService.class)
                        .contractTariffGroupSet(getContext().getContractId(), idTitle.getId());
                tariffGroupId = idTitle.getId();
                tariffGroupTitle.setText(idTitle.getTitle());
                dialog.setVisible(false);
                dialog.dispose();
            });
        });

        return dialog;
    }

    /**
     * Mutable carrier shared with ContractTariffMaster: it passes in the tariff id to open and
     * receives the saved id and period from doApply.
     */
    private static class IdPeriod {
        private int id;

        private Period period;

        IdPeriod(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public Period getPeriod() {
            return period;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setPeriod(Period period) {
            this.period = period;
        }
    }

    /**
     * Tariff wizard whose mode decides what the server returns in masterData: the plan list, the
     * tariff values, the selectable groups and which fields may be edited.
     */
    public class ContractTariffMaster extends BGEditorDialog<IdPeriod> {
        /**
         * Null until setData succeeds; doApply, the group popup and the value column all read it.
         */
        private ContractTariffMasterData masterData = null;

        private ContractTariffMasterDataMode masterDataMode;

        private BGUList<IdTitle> tariffPlans;

        private BGTextArea tariffComment;

        private BGUComboBoxRefresh<KeyValue> tariffFilter;

        private ContractTariffMasterTableModel tableModel;

        /**
         * One editable parameter row of the small table; the four instances below are compared by
         * reference, so only they are recognised by the click handler and the value renderer.
         */
        public class RowData {
            /**
             * Ключ
             */
            private String key;

            /**
             * Значение
             */
            private Object value;

            /**
             * Заголовок
             */
            private String title;

            /**
             * The value stays null until setData fills it from the server's tariff.
             */
            public RowData(String key, String title) {
                this.key = null;
                this.value = null;
                this.title = null;

                this.key = key;
                this.title = title;
            }

            public Object getValue() {
                return value;
            }

            public void setValue(Object value) {
                this.value = value;
            }

            public String getKey() {
                return key;
            }

            public String getTitle() {
                return title;
            }
        }

        /**
         * Holds an Integer group id, set by setData and by the group popup.
         */
        private RowData tariffGroup;

        /**
         * Both period rows hold java.util.Date values, possibly null, as the date popup and the
         * date renderer expect.
         */
        private RowData tariffPeriodFrom;

        private RowData tariffPeriodTo;

        /**
         * Holds an Integer position, set by setData and by the digit popup.
         */
        private RowData tariffPosition;

        /**
         * Only builds components; the server data is loaded when doDialogPanel calls setData.
         */
        public ContractTariffMaster(String title, ContractTariffMasterDataMode masterDataMode, IdPeriod data) {
            super(title, data);

            this.masterData = null;
            this.tariffPlans = new BGUList<>();
            this.tariffComment = new BGTextArea(2, 20);
            this.tariffFilter = new BGUComboBoxRefresh<>();
            this.tableModel = new ContractTariffMasterTableModel();

            this.tariffGroup = new RowData("tariff.group", "Группа тарифов");
            this.tariffPeriodFrom = new RowData("tariff.period.from", "Период (с)");
            this.tariffPeriodTo = new RowData("tariff.period.to", "Период (по)");
            this.tariffPosition = new RowData("tariff.position", "Позиция");
            this.masterDataMode = masterDataMode;
        }

        /**
         * Lays out filter, plan list, parameter table and comment, then loads the data.
         */
        public void doDialogPanel() {
            BGUTable table = new BGUTable(tableModel);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double left click opens an editor, chosen by which of the four row
                    // instances is selected.
                    if (!(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)) {
                        return;
                    }
                    RowData rowData = tableModel.getSelectedRow();
                    if (rowData == null) {
                        return;
                    }

                    if (rowData == tariffPeriodFrom || rowData == tariffPeriodTo) {
                        showDatePopup(table, rowData, e.getX(), e.getY());
                    } else if (rowData == tariffGroup) {
                        showListPopup(table, rowData, e.getX(), e.getY());
                    } else if (rowData == tariffPosition) {
                        showPositionPopup(table, rowData, e.getX(), e.getY());
                    }
                }
            });
            // getLabelFilterPanel loads and selects the filter items, which setData at the end
            // needs for its filter key.
            panel.add(getLabelFilterPanel(),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(tariffPlans, 700, 200),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 1., GridBagConstraints.EAST, GridBagConstraints.BOTH,
                            new Insets(3, 0, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 100),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH,
                            new Insets(5, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Комментарий:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(5, 0, 0, 0), 0, 0));
            panel.add(new JScrollPane(tariffComment),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH,
                            new Insets(3, 0, 0, 0), 0, 0));
            setData();
        }

        /**
         * Loads master data for the mode, filter and tariff id, then fills every field from it.
         */
        private void setData() {
            // If the server call fails, the error is shown and the fields keep what they showed.
            if (!ContractCommonTariff.this.tryCallBoolean(
                    () -> {
                        ContractTariffMasterDataParam param = new ContractTariffMasterDataParam()
                                .setContractId(ContractCommonTariff.this.getContext().getContractId())
                                .setMode(masterDataMode)
                                .setFilterKey(tariffFilter.getSelectedItem().getKey())
                                .setContractTariffId(data.getId());
                        masterData = ContractCommonTariff.this.getContext()
                                .getWebService(ContractTariffService.class)
                                .contractTariffMasterDataGet(param);
                    })) {
                return;
            }
            tariffPlans.setData(masterData.getTariffs());
            tariffPlans.setSelectedId(masterData.getContractTariff().getTariffPlanId(), true);
            // All four row values are filled even when their rows are hidden, so doApply sends the
            // server's values back unchanged for fields the user may not edit.
            tariffGroup.setValue(masterData.getContractTariff().getTariffGroupId());
            tariffPeriodFrom.setValue(masterData.getContractTariff().getPeriod().getDateFrom());
            tariffPeriodTo.setValue(masterData.getContractTariff().getPeriod().getDateTo());
            tariffPosition.setValue(masterData.getContractTariff().getPosition());
            tariffComment.setText(masterData.getContractTariff().getComment());
            tariffComment.setEditable(masterData.isEditComment());

            // Only editable rows are listed, always in the order group, period from, period to,
            // position.
            List<RowData> rowDatas = new ArrayList<>();

            if (masterData.isEditGroup()) {
                rowDatas.add(tariffGroup);
            }

            if (masterData.isEditPeriodFrom()) {
                rowDatas.add(tariffPeriodFrom);
            }

            if (masterData.isEditPeriodTo()) {
                rowDatas.add(tariffPeriodTo);
            }

            if (masterData.isEditPosition()) {
                rowDatas.add(tariffPosition);
            }

            tableModel.setData(rowDatas);
        }

        /**
         * Loads the filter choices from the server, selects the first, and reloads master data
         * whenever the selection changes.
         */
        private JPanel getLabelFilterPanel() {
            tariffFilter.setSupplier(
                    () -> {
                        try {
                            return ContractCommonTariff.this.getContext()
                                    .getWebService(ContractTariffService.class)
                                    .contractTariffMasterFilters(null);
                        } catch (Throwable thrown) {
                            // rethrow lets a checked exception leave a supplier whose signature
                            // cannot declare it.
                            throw rethrow(thrown);
                        }
                    });
            tariffFilter.refresh();
            tariffFilter.setSelectedIndex(0);
            // The reload listener is attached after the first item is selected.
            BGSwingUtilites.comboBoxSelectKeyValue(tariffFilter, e -> setData());

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Тарифы:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Фильтр:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1., 0., GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(tariffFilter, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }

        /**
         * Opens a calendar at the row's current date; the calendar's updateCalendar event stores
         * the chosen date, or null when the calendar is cleared, and closes the popup.
         */
        private void showDatePopup(BGUTable table, RowData rowData, int x, int y) {
            JPopupMenu popup = new JPopupMenu();
            CalendarPanel calendarPanel = new CalendarPanel();
            calendarPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            calendarPanel.setCalendar(TimeUtils.convertDateToCalendar((Date) rowData.getValue()));
            calendarPanel.addPropertyChangeListener(
                    e -> {
                        String propertyName = e.getPropertyName();
                        if ("updateCalendar".equals(propertyName)) {
                            rowData.setValue(Optional.ofNullable(calendarPanel.getCalendar()).map(Calendar::getTime).orElse(null));
                            popup.setVisible(false);
                        }
                    });
            popup.add(calendarPanel);
            popup.show(table, x, y);
        }

        /**
         * Offers the groups from masterData; Apply stores the selected group's id, and with
         * nothing selected the row keeps its value.
         */
        private void showListPopup(BGUTable table, RowData rowData, int x, int y) {
            JPopupMenu popup = new JPopupMenu();

            BGUList<IdTitle> list = new BGUList<>();
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setData(masterData.getTariffGroups());

            BGButton buttonOk = new BGButton("Применить");
            buttonOk.addActionListener(e -> {
                list.optSelectedValue().ifPresent(item -> rowData.setValue(item.getId()));
                popup.setVisible(false);
            });

            BGButton buttonCancel = new BGButton("Отмена");
            buttonCancel.addActionListener(e -> popup.setVisible(false));

            JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            buttonPanel.add(buttonOk);
            buttonPanel.add(buttonCancel);

            JScrollPane scrollPane = BGSwingUtilites.wrapScrollPane(list, 500, 200);
            scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), scrollPane.getBorder()));

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(scrollPane, BorderLayout.CENTER);
            panel.add(buttonPanel, BorderLayout.SOUTH);
            popup.add(panel);

            popup.show(table, x, y);
        }

        /**
         * Offers the positions 0 to 9 as buttons; each button's action command holds its digit, so
         * clicking "3" stores the Integer 3.
         */
        private void showPositionPopup(BGUTable table, RowData rowData, int x, int y) {
            JPopupMenu popup = new JPopupMenu();

            JPanel panel = new JPanel(new FlowLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            BGButton buttonCancel = new BGButton("Отмена");
            buttonCancel.addActionListener(e -> popup.setVisible(false));

            ActionListener listener = e -> {
                rowData.setValue(Utils.parseInt(e.getActionCommand()));
                popup.setVisible(false);
            };

            for (int n = 0; n < 10; n++) {
                BGButton button = new BGButton(String.valueOf(n));
                button.setActionCommand(String.valueOf(n));
                button.addActionListener(listener);
                panel.add(button);
            }
            panel.add(buttonCancel);

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(panel, BorderLayout.SOUTH);
            popup.add(mainPanel);

            popup.show(table, x, y);
        }

        /**
         * Writes the plan and the four row values into masterData's tariff, saves it and takes the
         * returned id as the tariff id.
         */
        public boolean doApply() throws Exception {
            IdTitle idTitle = tariffPlans.getSelectedValue();
            if (idTitle == null) {
                ClientUtils.showErrorMessageDialog("Выберите тариф!");
                return false;
            }
            final ContractTariff contractTariff = masterData.getContractTariff();
            contractTariff.setTariffPlanId(idTitle.getId());
            // The casts require the group and position rows to hold Integer and the period rows
            // Date or null, which setData and the popups keep.
            contractTariff.setTariffGroupId((Integer) tariffGroup.getValue());
            contractTariff.setPeriod(
                    new Period((Date) tariffPeriodFrom.getValue(), (Date) tariffPeriodTo.getValue()));
            contractTariff.setPosition((Integer) tariffPosition.getValue());
            contractTariff.setComment(tariffComment.getText());
            contractTariff.setId(ContractCommonTariff.this.getContext()
                    .getWebService(ContractTariffService.class)
                    .contractTariffUpdate(contractTariff));

            // Copy and change read these two values from the shared IdPeriod after the dialog
            // closes to cut the old tariff's period.
            data.setId(contractTariff.getId());
            data.setPeriod(contractTariff.getPeriod());
            EventBus.publish(new UpdateContractTreeEvent(0, ContractCommonTariff.this.getContext().getContractId()));
            ContractCommonTariff.this.performAction("refresh");

            return true;
        }

        /**
         * Пробрасывает проверяемое исключение без объявления в сигнатуре.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased, so no check runs and the original Throwable is thrown
            // unchanged; the RuntimeException return type only lets callers write throw rethrow(x)
            // so the branch ends for the compiler.
            throw (T) thrown;
        }

        /**
         * Two columns, title and value; dates and group ids are turned into text here, other
         * values come from the base model.
         */
        class ContractTariffMasterTableModel extends BGTableModel<RowData> {
            public ContractTariffMasterTableModel() {
                super(ContractTariffMasterTableModel.class.getName());
            }

            @Override
            protected void initColumns() {
                addColumn("Параметр", 150, 150, 150, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
                addColumn("Значение", -1, -1, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT());
            }

            @Override
            public Object getValue(RowData val, int column) throws Exception {
                String identifier = getIdentifier(column);
                if ("value".equals(identifier)) {
                    if (val == tariffPeriodFrom || val == tariffPeriodTo) {
                        // For example, a stored date of the 5th of March is shown as 05.03
                        // followed by the four-digit year.
                        return TimeUtils.format((Date) val.getValue(), "dd.MM.yyyy");
                    } else if (val == tariffGroup) {
                        // Looks the id up among masterData's groups; an unknown id 7 shows as "???
                        // [#7]".
                        return masterData.getTariffGroups().stream()
                                .filter(group -> group.getId() == ((Integer) tariffGroup.getValue()).intValue())
                                .findFirst()
                                .map(group -> group.getTitle())
                                .orElse("??? [#" + ((Integer) tariffGroup.getValue()).intValue() + "]");
                    }
                }
                return super.getValue(val, column);
            }
        }
    }

    /**
     * Editor for a ContractTariff with a plan list that reloads from the server whenever a group
     * or module filter or either check box changes; doApply copies the fields into data and saves
     * it.
     */
    public class ContractTariffDialog extends BGEditorDialog<ContractTariff> {

        private BGTextArea tariffComment = new BGTextArea(7, 20);

        private JTextField tariffPosition = new JTextField(10);

        private JCheckBox showUsed = new JCheckBox("только используемые");

        private JCheckBox contractFilter = new JCheckBox("фильтр по договору");

        private BGUList<IdTitle> filterModules = new BGUList<>();

        private BGUList<IdTitle> filterTariffGroup = new BGUList<>();

        private BGUList<IdTitle> tariffPlans = new BGUList<>();

        private BGUComboBox<IdTitle> tariffGroup = new BGUComboBox<>();

        private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

        public ContractTariffDialog(String title, ContractTariff data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // Each component takes the next row of a single column.
            int gridy = 0;

            JPanel tariffParamPanel = new JPanel(new GridBagLayout());
            tariffParamPanel.add(new JLabel("Позиция:"), new GridBagConstraints(0, gridy++, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            tariffParamPanel.add(tariffPosition, new GridBagConstraints(0, gridy++, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            tariffParamPanel.add(new JLabel("Период:"), new GridBagConstraints(0, gridy++, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            tariffParamPanel.add(periodPanel, new GridBagConstraints(0, gridy++, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            tariffParamPanel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, gridy++, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            tariffParamPanel.add(new JScrollPane(tariffComment), new GridBagConstraints(0, gridy++, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));


            int gridx = 0;

            JPanel tariffPanel = new JPanel(new GridBagLayout());
            tariffPanel.add(getTariffFilterPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 0, 5), 0, 0));
            // Built before the field values are set below: it loads the items of the tariffGroup
            // combo that the loop below searches.
            tariffPanel.add(getTariffListPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0., 1., GridBagConstraints.EAST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 0, 5), 0, 0));
            tariffPanel.add(tariffParamPanel, new GridBagConstraints(gridx++, 0, 1, 1, 0., 1., GridBagConstraints.EAST, GridBagConstraints.BOTH,
                    new Insets(5, 5, 0, 5), 0, 0));

            panel.add(tariffPanel, new GridBagConstraints(0, 0, 1, 1, 0., 0., GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(5, 5, 5, 5), 0, 0));

            tariffPosition.setHorizontalAlignment(JTextField.CENTER);
            // Fields are filled from data only after all components exist.
            tariffPosition.setText(String.valueOf(data.getPosition()));
            periodPanel.setPeriod(data.getPeriod());
            tariffComment.setText(data.getComment());

            // Selects the combo item with the tariff's group id; with no match the combo keeps its
            // default selection.
            for (int i = 0; i < tariffGroup.getItemCount(); i++) {
                if (tariffGroup.getItemAt(i).getId() == data.getTariffGroupId()) {
                    tariffGroup.setSelectedIndex(i);
                    break;
                }
            }

            setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
        }

        /**
         * Both check boxes start checked; the same listener reloads the plan list for either box.
         */
        private JPanel getTariffFilterPanel() {
            tariffPlans.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            contractFilter.setSelected(true);
            showUsed.setSelected(true);
            ChangeListener changeListener = e -> setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
            // A ChangeListener on a check box fires on every button model change, such as rollover
            // or press, not only on a selection change, and each event reloads the list.
            showUsed.addChangeListener(changeListener);
            contractFilter.addChangeListener(changeListener);

            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.add(getFilterByGroup(), "по группе тарифов");
            tabbedPane.add(getFilterByModule(), "по модулю");

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new BGTitleBorder("Фильтр тарифов"));
            panel.add(tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(0, 5, 0, 5), 0, 0));
            panel.add(showUsed, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            panel.add(contractFilter, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        /**
         * Builds the module filter with "any module" at id -1 first, followed by the modules the
         * server returns for this contract.
         */
        private JPanel getFilterByModule() {
            List<IdTitle> listData = new ArrayList<>();
            listData.add(new IdTitle(-1, "Любой модуль"));
            ContractCommonTariff.this.tryCall(() -> {
                ContractTariffService contractTariffService = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class, 0);
                listData.addAll(contractTariffService.contractTariffModuleList(data.getContractId()));
                filterModules.setData(listData);
            });
            filterModules.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            filterModules.setSelectedIndex(0);
            // Added after index 0 is selected, so the initial selection does not reload the plan
            // list.
            filterModules.addListSelectionListener(e -> setTariffList(data.getTariffPlanId(), showUsed, contractFilter));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
            panel.add(BGSwingUtilites.wrapScrollPane(filterModules, 270, 150), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(3, 0, 0, 0), 0, 0));
            return panel;
        }

        /**
         * The list gets its items later in getTariffListPanel; selecting the default group there
         * fires this listener and loads the plans.
         */
        private JPanel getFilterByGroup() {
            filterTariffGroup.addListSelectionListener(e -> {
                // Reloads once a selection is final, so a mouse drag does not call the server for
                // every row passed, while keyboard and programmatic selections reload too.
                if (!e.getValueIsAdjusting()) {
                    setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
                }
            });

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
            panel.add(BGSwingUtilites.wrapScrollPane(filterTariffGroup, 270, 150), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH,
                    new Insets(3, 0, 0, 0), 0, 0));
            return panel;
        }


        /**
         * Loads the contract's groups once for two lists: the combo gets all of them, and the
         * filter gets only positive ids after an all-tariffs entry with id 0; for ids -1, 3 and 5
         * the combo has three items and the filter shows 0, 3 and 5.
         */
        private JPanel getTariffListPanel() {
            ContractCommonTariff.this.tryCall(() -> {
                List<IdTitle> tariffGroups = new ArrayList<>();
                tariffGroups.addAll(ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
                        .contractTariffGroupList(data.getContractId()).stream()
                        .map(g -> new IdTitle(g.getId(), g.getTitle())).toList());
                tariffGroup.setData(tariffGroups);

                // Stream.toList returns an unmodifiable list, so it is copied before the entry is
                // inserted at the front.
                tariffGroups = new ArrayList<>(tariffGroups.stream().filter(group -> group.getId() > 0).toList());
                tariffGroups.add(0, new IdTitle(0, "<все тарифы>"));
                filterTariffGroup.setData(tariffGroups);
                if (!filterTariffGroup.getModel().isEmpty()) {
                    // Preselects the panel's default group in the filter, which triggers the first
                    // plan list load through the selection listener.
                    ClientUtils.setListSelection(filterTariffGroup, ContractCommonTariff.this.tariffGroupId, -1);
                }
            });

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Тарифы:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(tariffPlans, 500, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 1., GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Группа тарифов:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            panel.add(tariffGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
            return panel;
        }

        /**
         * Asks the server for plans matching both filters and both boxes, then reselects the
         * tariff's plan if it is in the result, since setData clears the selection.
         */
        private void setTariffList(int tariffPlanId, JCheckBox showUsed, JCheckBox useFilter) {
            ContractCommonTariff.this.tryCall(() -> {
                IdTitle idTitle = filterModules.getSelectedValue();
                // With no module selected the any-module id -1 is sent.
                int moduleId = idTitle == null ? -1 : idTitle.getId();
                // -2 means nothing is selected, distinct from the 0 of the all-tariffs entry.
                int tariffGroupId = filterTariffGroup.optSelectedValue()
                        .map(IdTitle::getId)
                        .orElse(-2);
                List<IdTitle> items = ContractCommonTariff.this.getContext()
                        .getWebService(ContractTariffService.class)
                        .contractTariffListByParam(ContractCommonTariff.this.getContext().getContractId(), tariffPlanId, moduleId,
                                showUsed.isSelected(), useFilter.isSelected(), tariffGroupId);
                tariffPlans.setData(items);
                for (IdTitle item : items) {
                    if (item.getId() == tariffPlanId) {
                        tariffPlans.setSelectedValue(item, true);
                        break;
                    }
                }
            });
        }

        /**
         * Requires a selected plan, then saves; it returns false when the save throws, and true
         * after the tree event and refresh.
         */
        @Override
        public boolean doApply() throws Exception {
            IdTitle idTitle = tariffPlans.getSelectedValue();
            if (idTitle == null) {
                ClientUtils.showErrorMessageDialog("Выберите тариф!");
                return false;
            }
            return ContractCommonTariff.this.tryCallBoolean(() -> {
                data.setTariffPlanId(idTitle.getId());
                // A combo with no selected item would fail here, inside tryCallBoolean.
                data.setTariffGroupId(tariffGroup.getSelectedItem().getId());
                // Text that is not a number becomes position 0, so "abc" is saved as 0.
                data.setPosition(Utils.parseInt(tariffPosition.getText(), 0));
                data.setPeriod(periodPanel.getPeriod());
                data.setComment(tariffComment.getText());
                data.setId(ContractCommonTariff.this.getContext()
                        .getWebService(ContractTariffService.class)
                        .contractTariffUpdate(data));
                EventBus.publish(new UpdateContractTreeEvent(0, ContractCommonTariff.this.getContext().getContractId()));
                ContractCommonTariff.this.performAction("refresh");
            });
        }
    }

    /**
     * Main table model; plan titles and group names are looked up in directories fetched once in
     * the constructor.
     */
    class ContractCommonTariffTableModel extends BGTableModel<ContractTariff> {
        private Directory<TariffGroup> tariffGroupDirectory = null;

        private Directory<TariffPlan> tariffPlanDirectory = null;

        public ContractCommonTariffTableModel() {
            super(ContractCommonTariff.class.getName());

            // If fetching either directory fails, that directory stays null.
            ContractCommonTariff.this.tryCall(() -> {
                tariffPlanDirectory = ContractCommonTariff.this.getContext().getDirectory(TariffPlan.class);
                tariffGroupDirectory = ContractCommonTariff.this.getContext().getDirectory(TariffGroup.class);
            });
        }

        @Override
        protected void initColumns() {
            addColumnId();
            // Identifiers other than title and tariffGroupId are resolved by the base getValue.
            addColumn("ТП#ID", 0, 50, 50, "tariffPlanId", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Поз.", 50, 50, 50, "position", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Наименование", 100, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Группа тарифов", 100, 150, -1, "tariffGroupId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Период действия", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(ContractTariff contractTariff, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("title".equals(identifier)) {
                // An id missing from the plan directory shows a not-found placeholder instead of a
                // title.
                TariffPlan tariffPlan = tariffPlanDirectory.get(contractTariff.getTariffPlanId());
                return tariffPlan != null ? tariffPlan.getTitle() : "<ТАРИФ НЕ НАЙДЕН>";
            }
            if ("tariffGroupId".equals(identifier)) {
                int tariffGroupId = contractTariff.getTariffGroupId();
                // -1 and 0 are fixed labels for the default group and no group; any other id shows
                // its directory title, and an unknown id 7 shows "#7".
                return switch (tariffGroupId) {
                    case -1 -> "<по умолчанию>";
                    case 0 -> "<не установлена>";
                    default -> {
                        TariffGroup tariffGroup = tariffGroupDirectory.get(tariffGroupId);
                        yield tariffGroup == null ? "#" + tariffGroupId : tariffGroup.getTitle();
                    }
                };
            }
            return super.getValue(contractTariff, column);
        }
    }
}
