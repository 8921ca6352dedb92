/*
 * Swing tab for maintaining tariff groups: a filterable table of groups on the left and, on the
 * right, a card panel that switches between a placeholder label and an editor for one group's
 * title, position, transfer mode, domain, days-forward value and plan list. Opening or creating a
 * group sets tariffGroupId, locks the left table and fills the editor from the TariffService. OK
 * or Cancel unlocks the table and calls trySetData. Plan rows are added, edited and removed only
 * in the local table model through a small dialog. They reach the server only when OK sends the
 * whole group in one tariffGroupUpdate call.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGLabeledControl;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class TariffPlanGroupEditor extends BGTabPanel {

    public static final String TAB_ID = "tariffPlanGroupEditor";

    /**
     * Id of the group open in the editor. Any value below 1 means a new group, and newItem sets it
     * to -1 before opening the editor.
     */
    private int tariffGroupId = -1;

    /**
     * Created on first use by getTariffService and then reused for every later service call.
     */
    private TariffService tariffService = null;

    /**
     * Text here filters the left table only when Enter is pressed or the clear button is used;
     * typing alone does not refilter.
     */
    private JTextField titleSearch = new JTextField(40);

    private BGTextField tariffGroupTitle = new BGTextField();
    /**
     * The shown card and the enabled state of tariffGroupTable change together: "editor" comes
     * with a disabled group table, "info" with an enabled one.
     */
    private CardLayout cardLayout = new CardLayout();

    private TariffGroupTableModel tariffGroupTableModel = new TariffGroupTableModel();
    /**
     * Holds the plan rows of the group being edited. Its row list is what exitGroupEditor saves,
     * so changes made here stay local until OK.
     */
    private TariffGroupTariffTableModel tariffPlansTableModel = new TariffGroupTariffTableModel();

    private BGUTable tariffPlansTable;
    private BGUTable tariffGroupTable;
    private JComboBox<ComboBoxItem> transferMode;
    private BGUComboBox<ComboBoxItem> domain = new BGUComboBox<>();

    private IntTextField tariffGroupPosition = new IntTextField();
    private IntTextField tariffGroupDaysForward = new IntTextField();
    private JPanel rightPanel = new JPanel();
    /**
     * Full, unfiltered list from the last setData. doFilterTariffGroup always filters this list
     * rather than the table contents, so clearing the filter brings back every group.
     */
    private List<TariffGroup> tariffGroups = new ArrayList<>();

    /**
     * Builds the components first, then calls the inherited trySetData and shows the "info" card,
     * so nothing can be edited until a group is chosen. A failure while building is shown in an
     * error dialog and construction goes on.
     */
    public TariffPlanGroupEditor() {
        super(TAB_ID, "Редактор групп тарифов");

        module = "tariff";
        try {
            jbInit();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        trySetData();

        cardLayout.show(rightPanel, "info");
    }

    private void jbInit() throws Exception {
        // The stored code is the first argument, not the position: the second entry saves 4 and
        // the last saves 3. Loading therefore matches by code through setComboBoxSelection, and
        // saving parses the code of the selected item.
        ComboBoxItem[] items = {
            new ComboBoxItem("1", "любого дня, начиная с сегодняшнего"),
            new ComboBoxItem("4", "любого дня, начиная с завтрашнего"),
            new ComboBoxItem("2", "начала недели"),
            new ComboBoxItem("3", "начала месяца")};

        transferMode = new JComboBox<>(items);

        tariffPlansTable = new BGUTable(tariffPlansTableModel);
        tariffPlansTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A click on a plan row goes through the same EDIT_ITEM branch as the toolbar button, so
        // it shows the same error dialog when no row is selected.
        BGSwingUtilites.handleLDMouseClicked(tariffPlansTable, e -> toolbarPositionAction(BGDialogToolBar.ButtonData.EDIT_ITEM.getName()));

        tariffGroupTable = new BGUTable(tariffGroupTableModel);
        tariffGroupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A click on the group table goes to editItem, which ignores it while the table is
        // disabled during editing.
        BGSwingUtilites.handleLDMouseClicked(tariffGroupTable, e -> editItem());

        BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
        // Only the "ok" command saves. Any other command from the panel cancels, and both paths
        // end in exitGroupEditor.
        okCancelPanel.addActionListener(e -> exitGroupEditor(e.getActionCommand().equals("ok")));

        tariffGroupPosition.setMinimumSize(new Dimension(50, 24));
        tariffGroupDaysForward.setMinimumSize(new Dimension(100, 24));
        tariffGroupDaysForward.setText("intTextField1");

        // *** left ***

        final JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.setBorder(new BGTitleBorder(" Группы тарифных планов "));
        leftPanel.add(getFilterPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 5, 5, 5), 0, 0));
        leftPanel.add(new JScrollPane(tariffGroupTable),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 5, 5, 5), 0, 0));

        // *** right ***

        final JPanel labelPanel = new JPanel(new GridBagLayout());
        final JLabel selectGroupLabel = new JLabel("Выберите группу", SwingConstants.CENTER);
        labelPanel.add(selectGroupLabel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 50, 0, 50), 0, 0));

        BGDialogToolBar tariffToolBar = new BGDialogToolBar();
        // All toolbar buttons share one listener, which dispatches on the action command in
        // toolbarPositionAction.
        tariffToolBar.setDefaultButtons(e -> toolbarPositionAction(e.getActionCommand()),
                BGDialogToolBar.ButtonData.NEW_ITEM,
                BGDialogToolBar.ButtonData.EDIT_ITEM,
                BGDialogToolBar.ButtonData.DELETE_ITEM,
                BGDialogToolBar.ButtonData.SEPARATOR,
                BGDialogToolBar.ButtonData.REFRESH);
        tariffToolBar.setFloatable(false);
        tariffToolBar.setOrientation(JToolBar.HORIZONTAL);

        JPanel transferDomainPanel = new JPanel(new GridBagLayout());
        transferDomainPanel.add(new BGLabeledControl(transferMode, "Разрешить переход с:"),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        transferDomainPanel.add(new BGLabeledControl(domain, "Домен:"),
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 20, 0, 0), 0, 0));

        final JPanel editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(new BGLabeledControl(tariffGroupTitle, "Наименование: "),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));
        editorPanel.add(new BGLabeledControl(tariffGroupPosition, "Позиция тарифного плана: "),
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(transferDomainPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 0, 0, 0), 0, 0));
        editorPanel.add(new BGLabeledControl(tariffGroupDaysForward, "Задания за (дней вперёд): "),
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(tariffToolBar,
                new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(5, 0, 0, 0), 0, 0));
        // The plans table is the only part of the editor with vertical weight, so it takes the
        // extra height when the tab is resized.
        editorPanel.add(new JScrollPane(tariffPlansTable),
                new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 5, 5), 0, 0));
        editorPanel.add(okCancelPanel,
                new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 0, 5, 5), 0, 0));

        // Card names "editor" and "info" are the keys used by every cardLayout.show call in this
        // class.
        rightPanel.setLayout(cardLayout);
        rightPanel.add(editorPanel, "editor");
        rightPanel.add(labelPanel, "info");

        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel, 800L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getFilterPanel() {
        BGButton clearButton = new BGButton("X");
        // Clearing empties the text and then refilters directly, because setText does not fire the
        // field's action listener.
        clearButton.addActionListener(e -> {
            titleSearch.setText("");
            doFilterTariffGroup();
        });
        titleSearch.setHorizontalAlignment(JTextField.CENTER);
        titleSearch.addActionListener(e -> doFilterTariffGroup());

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Фильтр по названию:"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        panel.add(titleSearch,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 5), 0, 0));
        panel.add(clearButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private void doFilterTariffGroup() {
        // Matching is a case-insensitive substring test. For example, the filter "Gold" becomes
        // "gold", which keeps a group titled "Gold Plus" but drops "Silver". Blank text, as judged
        // by notBlankString, shows the whole list.
        String txt = titleSearch.getText().toLowerCase();
        tariffGroupTableModel.setData(Utils.notBlankString(txt) ? tariffGroups.stream().filter(
                item -> item.getTitle().toLowerCase().contains(txt)).toList() : tariffGroups);
    }

    private void toolbarPositionAction(String command) {
        // Every branch except REFRESH works only on the local plans model. Commands not listed
        // fall to the empty default.
        switch (BGDialogToolBar.ButtonData.of(command)) {
            case NEW_ITEM -> new TariffGroupTariffEditor("Добавить тариф в группу", new TariffGroupTariff()).open();
            // The dialog receives the selected row object itself, so doApply changes that row in
            // place.
            case EDIT_ITEM -> tariffPlansTableModel.optSelectedRow().ifPresentOrElse(
                    tariffGroupTariff -> new TariffGroupTariffEditor("Редактирование тарифа в группе", tariffGroupTariff).open(),
                    () -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования"));
            // Removes rows from the local model only; the deletion reaches the server with the
            // next OK.
            case DELETE_ITEM -> tariffPlansTableModel.deleteSelectedRows();
            case REFRESH -> {
                if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Восстановить данные с сервера?", "Восстановление", JOptionPane.YES_NO_OPTION) ==
                        JOptionPane.YES_OPTION) {
                    // Reloads the editor from the server for the current tariffGroupId, dropping
                    // unsaved plan changes. For a new group it resets the fields to their
                    // defaults.
                    editTariffGroup();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Replaces the cached list and shows it in full. Text still in the filter field is not applied
     * again until the filter runs.
     */
    public void setData() throws Exception {
        tariffGroups = getTariffService().tariffGroupList();
        tariffGroupTableModel.setData(tariffGroups);
    }

    /**
     * Fills the right-hand editor for tariffGroupId and shows it. The domain choices are rebuilt
     * on every call, then the left table is locked. An id below 1 gives empty defaults; otherwise
     * the group is read from the service.
     */
    private void editTariffGroup() {
        // only leaf domains are offered, preceded by an empty entry
        Async<List<Domain>> domainList = Async.of((ThrowingSupplier<List<Domain>>) () ->
                getContext().getDirectory(Domain.class, 0).list()
                        .stream()
                        .collect(Collectors.teeing(
                                Collectors.mapping(Domain::getParentId, Collectors.toSet()),
                                Collectors.toList(),
                                (parents, list) -> {
                                    // The teeing collector yields two results from one pass: the
                                    // set of every parentId and the full list. A domain is kept
                                    // only if no domain names it as parent. For example, domain 1,
                                    // domain 2 with parent 1, and domain 3 with parent 2 give the
                                    // set {1, 2}, so only 3 is offered.
                                    var newList = new ArrayList<Domain>(list.size() + 1);
                                    // The placeholder is a new Domain with only its title set.
                                    // Because it is added first, index 0 is always this blank
                                    // choice, which new groups select.
                                    var domain = new Domain();
                                    domain.setTitle("---");
                                    newList.add(domain);
                                    // Collects straight into newList, so the kept domains follow
                                    // the placeholder in directory order.
                                    list.stream().filter(i -> !parents.contains(i.getId())).collect(
                                            Collectors.toCollection(() -> newList));
                                    return newList;
                                }
                        )));

        try {
            List<ComboBoxItem> items = new ArrayList<>();
            // Each domain id becomes the item code as a string; exitGroupEditor parses it back
            // into the group's domain id.
            domainList.get().forEach(d -> items.add(new ComboBoxItem(String.valueOf(d.getId()), d.getTitle())));
            domain.setData(items);
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        // Locks the group table, so newItem, editItem and deleteItem do nothing until
        // exitGroupEditor enables it again.
        tariffGroupTable.setEnabled(false);

        if (tariffGroupId < 1) {
            tariffGroupTitle.setText("");
            tariffGroupPosition.setText("0");
            tariffGroupDaysForward.setText("0");
            // Index 0 is the entry with code "1".
            transferMode.setSelectedIndex(0);
            tariffPlansTableModel.setData(new ArrayList<TariffGroupTariff>());
            domain.setSelectedIndex(0);
        } else {
            try {
                TariffGroup tariffGroup = getTariffService().tariffGroupGet(tariffGroupId);
                // A null group leaves the fields holding whatever the previous edit put there, and
                // the editor is still shown.
                if (tariffGroup != null) {
                    tariffGroupTitle.setText(tariffGroup.getTitle());
                    ClientUtils.setComboBoxSelection(transferMode, String.valueOf(tariffGroup.getTransferMode()));
                    tariffGroupPosition.setText(String.valueOf(tariffGroup.getPos()));
                    tariffGroupDaysForward.setText(String.valueOf(tariffGroup.getDaysForward()));
                    ClientUtils.setComboBoxSelection(domain, String.valueOf(tariffGroup.getDomainId()));
                    // The plan table now holds the group's plans as returned by the service; later
                    // dialog edits act on these rows.
                    tariffPlansTableModel.setData(tariffGroup.getPlanList());
                }
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
        // The editor card is shown even when loading failed, and the group table stays locked
        // until OK or Cancel.
        cardLayout.show(rightPanel, "editor");
    }

    public void newItem() {
        // Ignored while a group is open, since the table is disabled then.
        if (tariffGroupTable.isEnabled()) {
            tariffGroupId = -1;
            editTariffGroup();
        }
    }

    public void editItem() {
        // Null when no row is selected; in that case nothing happens.
        TariffGroup tariffGroup = tariffGroupTableModel.getSelectedRow();

        if (tariffGroup != null && tariffGroupTable.isEnabled()) {
            tariffGroupId = tariffGroup.getId();
            editTariffGroup();
        }
    }

    public void deleteItem() {
        TariffGroup tariffGroup = tariffGroupTableModel.getSelectedRow();
        // Because of the && order, the confirmation dialog appears only when a row is selected and
        // no group is being edited.
        if (tariffGroup != null &&
                tariffGroupTable.isEnabled() &&
                JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        "Удалить группу тарифов '" + tariffGroup.getTitle() + "'?",
                        "Удаление",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                getTariffService().tariffGroupDelete(tariffGroup.getId());
                // Reloads the list after a successful delete. A failure shows the error and leaves
                // the list as it was.
                setData();
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
    }

    private TariffService getTariffService() {
        // Lazy lookup: until a port is cached, a service call first asks the client context for
        // one.
        if (tariffService == null) {
            tariffService = getContext().getPort(TariffService.class);
        }
        return tariffService;
    }

    /**
     * On save, the group is rebuilt from the editor fields and sent in one tariffGroupUpdate call.
     * The info card is shown and the table unlocked only after that call succeeds, so a failed
     * save leaves the editor open with its input. Cancel unlocks without any server call. Both
     * paths then call trySetData.
     */
    private void exitGroupEditor(boolean save) {
        if (save) {
            try {
                TariffGroup tariffGroup = new TariffGroup();
                // For a new group this is the -1 set by newItem.
                tariffGroup.setId(tariffGroupId);
                tariffGroup.setTitle(tariffGroupTitle.getText());
                // Position comes from the field's numeric value, while days forward is parsed from
                // the field's text.
                tariffGroup.setPos((int) tariffGroupPosition.getValue());
                tariffGroup.setTransferMode(Utils.parseInt(String.valueOf(((ComboBoxItem) transferMode.getSelectedItem()).getObject())));
                tariffGroup.setDaysForward(Utils.parseInt(tariffGroupDaysForward.getText()));
                tariffGroup.setDomainId(Utils.parseInt(String.valueOf(domain.getSelectedItem().getObject())));
                // Sends the whole local row list as it stands after this session's adds, edits and
                // deletes.
                tariffGroup.setPlanList(tariffPlansTableModel.getRows());
                getTariffService().tariffGroupUpdate(tariffGroup);
                cardLayout.show(rightPanel, "info");
                tariffGroupTable.setEnabled(true);
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        } else {
            cardLayout.show(rightPanel, "info");
            tariffGroupTable.setEnabled(true);
        }
        trySetData();
    }

    /**
     * Lists groups for the left pane. The domain column shows a title looked up in a Domain
     * directory, which is fetched once when the model is built; a getDirectory failure is reported
     * in a dialog.
     */
    class TariffGroupTableModel extends BGTableModel<TariffGroup> {

        private Directory<Domain> directory = null;

        public TariffGroupTableModel() {
            super(TariffGroupTableModel.class.getName());

            try {
                directory = TariffPlanGroupEditor.this.getContext().getDirectory(Domain.class);
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        protected void initColumns() {
            addColumn("Название", 100, 150, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Домен", 50, 100, -1, "domainId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumnId();
        }

        @Override
        public Object getValue(TariffGroup tariffGroup, int column) throws Exception {
            String identifier = getIdentifier(column);
            // "domainId" is the identifier given in initColumns; all other columns go to the base
            // getValue.
            if ("domainId".equals(identifier)) {
                Domain domain = directory.get(tariffGroup.getDomainId());
                // A domain id with no directory entry shows "<Не установлен>" instead of a title.
                return domain == null ? "<Не установлен>" : domain.getTitle();
            } else {
                return super.getValue(tariffGroup, column);
            }
        }
    }

    /**
     * Columns for one group's plan rows: id, title, comment, and the period start and end dates
     * shown as day, month and year.
     */
    class TariffGroupTariffTableModel extends BGTableModel<TariffGroupTariff> {

        public TariffGroupTariffTableModel() {
            super(TariffGroupTariffTableModel.class.getName());
        }

        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 400, -1, "comment", false);
            addColumn("Начало периода", -1, 100, -1, "date1", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
            addColumn("Конец периода", -1, 100, -1, "date2", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
        }
    }

    /**
     * Dialog for one plan row. It is given the row object itself, or a fresh TariffGroupTariff for
     * a new row. doDialogPanel builds and fills the form, and doApply writes the form back into
     * that same object.
     */
    class TariffGroupTariffEditor extends BGEditorDialog<TariffGroupTariff> {

        private BGUComboBox<ComboBoxItem> tariffComboBox = new BGUComboBox<>();
        private BGControlPanelPeriodNoB tariffPanelPeriod = new BGControlPanelPeriodNoB();
        private JTextArea tariffComment = new JTextArea();

        public TariffGroupTariffEditor(String title, TariffGroupTariff data) {
            super(title, data);
        }

        public void doDialogPanel() {
            // Offers every tariff plan in the directory as a choice, with the plan id as a string
            // for the item code.
            Async<List<TariffPlan>> tariffPlanList = Async.of((ThrowingSupplier<List<TariffPlan>>) () -> TariffPlanGroupEditor.this.getContext().getDirectory(TariffPlan.class).list());
            try {
                List<ComboBoxItem> tariffItemList = new ArrayList<>();
                tariffPlanList.get().forEach(tp -> tariffItemList.add(new ComboBoxItem(String.valueOf(tp.getId()), tp.getTitle())));
                tariffComboBox.setData(tariffItemList);
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }

            // gridy goes up after each control, so each label shares a row with its control and
            // the three pairs stack downward.
            int gridy = 0;
            panel.add(new JLabel("Тариф:"),
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(tariffComboBox,
                    new GridBagConstraints(1, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            panel.add(new JLabel("Период:"),
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(tariffPanelPeriod,
                    new GridBagConstraints(1, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

            panel.add(new JLabel("Комментарий:"),
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(getTariffCommentField(),
                    new GridBagConstraints(1, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

            // The row's own id is the plan id, so it selects the matching plan in the combo box.
            ClientUtils.setComboBoxSelection(tariffComboBox, String.valueOf(data.getId()));
            tariffPanelPeriod.setDateString1(TimeUtils.formatDate(data.getDate1()));
            tariffPanelPeriod.setDateString2(TimeUtils.formatDate(data.getDate2()));
            tariffComment.setText(data.getComment());
        }

        public boolean doApply() throws Exception {
            // A row with id below 1 is new and is appended before its fields are set. Because the
            // model keeps this same object, the values set below show up in it. Rows already in
            // the table are changed in place and not added twice.
            if (data.getId() < 1) {
                tariffPlansTableModel.getRows().add(data);
            }
            ComboBoxItem cbItem = tariffComboBox.getSelectedItem();
            // The id becomes the chosen plan's id, so after apply the row counts as existing and a
            // later edit will not append it again.
            data.setId(Utils.parseInt((String) cbItem.getObject()));
            data.setTitle(cbItem.toString());
            data.setDate1(tariffPanelPeriod.getDateFrom());
            data.setDate2(tariffPanelPeriod.getDateTo());
            data.setComment(tariffComment.getText());
            // Redraws the plans table so the changed row values appear.
            tariffPlansTable.updateUI();
            return true;
        }

        /**
         * Line wrapping plus a disabled horizontal bar keep long comments inside the fixed 100 by
         * 100 area.
         */
        private JScrollPane getTariffCommentField() {
            final JScrollPane commentScrollPane = new JScrollPane(tariffComment);
            tariffComment.setLineWrap(true);
            final Dimension dimension = new Dimension(100, 100);
            commentScrollPane.setMinimumSize(dimension);
            commentScrollPane.setPreferredSize(dimension);
            commentScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            return commentScrollPane;
        }
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public ClientContext getContext() {
        return super.getContext();
    }
}
