/*
 * A Swing panel shows a contract's tariff options in two tabs, current and history, each backed by
 * its own table model, with toolbar actions to refresh, activate, reactivate, deactivate and
 * delete them. Each change calls the tariff option service with the contract id from the panel
 * context and then runs "refresh", which reloads both tabs. Activation opens an inner dialog that
 * lists available options and the activation modes of the chosen option. That dialog hands its
 * controls and the shared standartActivation flag to a plugin extension panel, which can veto the
 * activation or carry it out itself.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.module.common.BGControlPanelPluginControls;
import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

public class ContractTariffOptionEditor
        extends BGUPanel {
    /**
     * Rows of the first tab; the reactivate and deactivate actions read their selection only from
     * here.
     */
    private ContractTariffOptionTableModel model = new ContractTariffOptionTableModel();
    /**
     * Rows of the history tab, with the same column layout as the current tab.
     */
    private ContractTariffOptionTableModel historyModel = new ContractTariffOptionTableModel();
    /**
     * The delete action reads the selected tab index to decide which model's selection to delete.
     */
    private JTabbedPane pane;
    /**
     * Shared with the extension panel through the dialog's plugin argument array. While it is
     * true, doApply builds the activation request and calls the service itself. An extension can
     * set it to false to take over that call.
     */
    private AtomicBoolean standartActivation = new AtomicBoolean(true);
    /**
     * Null until first use; reach it only through getTariffOptionService().
     */
    private TariffOptionService tariffOptionService = null;

    /**
     * Any exception from build() is shown in an error dialog instead of being thrown, so
     * construction still returns a panel even if building failed.
     */
    public ContractTariffOptionEditor() {
        try {
            build();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    protected void jbInit() throws Exception {
        // Single selection means getSelectedRow returns one option or null. The history table
        // keeps its default selection mode.
        BGUTable table = new BGUTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final BGDialogToolBar toolbar = new BGDialogToolBar();
        BGSwingUtilites.buildToolBar(toolbar, this);
        toolbar.compact();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        pane = new JTabbedPane();
        // Tab index 0 must stay the current tab, because the delete action treats index 0 as the
        // current model and any other index as history.
        pane.add(panel, "Текущие");

        BGUTable historyTable = new BGUTable(historyModel);
        pane.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane(historyTable)), "История");

        JPanel productPanel = new JPanel(new BorderLayout());
        productPanel.add(toolbar, BorderLayout.NORTH);
        productPanel.add(pane, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(productPanel, BorderLayout.CENTER);
    }

    /**
     * Every service call in this panel uses this id, read from the context on each call rather
     * than cached.
     */
    public int getContractId() {
        return getContext().getContractId();
    }

    /**
     * Looked up from the context on the first call and reused afterwards.
     */
    private TariffOptionService getTariffOptionService() {
        if (tariffOptionService == null) {
            tariffOptionService = getContext().getPort(TariffOptionService.class);
        }
        return tariffOptionService;
    }

    @Override
    protected void initActions() {
        // Both lists are fetched for the same Date instance, so the two tabs reflect one moment.
        // The history request passes false as its last argument.
        new BGActionRefresh(this, e -> {
            Date date = new Date();
            model.setData(getTariffOptionService().contractTariffOptionList(getContractId(), date));
            historyModel.setData(getTariffOptionService().contractTariffOptionHistory(getContractId(), date, false));
        }).setIcon(ClientUtils.getIcon("refresh"));

        new DefaultAction(this, "activate", "Активировать тарифную опцию", ClientUtils.getIcon("fugue/present--plus")) {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                // Opens the dialog with no initial data; on success the dialog itself publishes
                // the tree event and refreshes this panel.
                TariffOptionEditor tariffOptionEditor = new TariffOptionEditor("Активировать тарифную опцию", null);
                tariffOptionEditor.open();
            }
        };

        new DefaultAction(this, "reactivate", "Реактивировать тарифную опцию", ClientUtils.getIcon("fugue/present--arrow")) {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                // Reactivation goes ahead only when the selected option has both an end time and a
                // deactivation time and the user confirms. For example, an option with timeTo set
                // but deactivatedTime null does nothing and shows no message.
                ContractTariffOption option = model.getSelectedRow();
                if (option == null) {
                    ClientUtils.showErrorMessageDialog("Выберите опцию!");
                } else if (option.getTimeTo() != null && option.getDeactivatedTime() != null &&
                        JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите реактивировать опцию?", "Реактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    try {
                        // A BGException is shown to the user; other exceptions leave
                        // actionPerformedImpl through its throws clause.
                        getTariffOptionService().contractTariffOptionReactivate(getContractId(), option.getId());
                        ContractTariffOptionEditor.this.performAction("refresh");
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        };

        new DefaultAction(this, "deactivate", "Деактивировать тарифную опцию", ClientUtils.getIcon("fugue/present--minus")) {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                // Only an option with no end time (timeTo == null) can be deactivated; an already
                // ended option makes the action do nothing.
                ContractTariffOption option = model.getSelectedRow();
                if (option == null) {
                    ClientUtils.showErrorMessageDialog("Выберите опцию!");
                } else if (option.getTimeTo() == null &&
                        JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите деактивировать опцию?",
                                "Деактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    try {
                        getTariffOptionService().contractTariffOptionDeactivate(getContractId(), option.getId());
                        ContractTariffOptionEditor.this.performAction("refresh");
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        };

        new DefaultAction(this, "option.delete", "Удалить тарифную опцию", ClientUtils.getIcon("item_delete")) {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                ContractTariffOption option;
                // With the history tab selected, the history table's selection is deleted, so
                // options that have already ended can be removed too.
                if (pane.getSelectedIndex() == 0) {
                    option = model.getSelectedRow();
                } else {
                    option = historyModel.getSelectedRow();
                }

                if (option == null) {
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите опцию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                } else if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить опцию?",
                        "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    try {
                        // Deletion passes false as the last argument; after success both tabs
                        // reload.
                        getTariffOptionService().contractTariffOptionDelete(getContractId(), option.getId(), false);
                        ContractTariffOptionEditor.this.performAction("refresh");
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        };
    }

    class ContractTariffOptionTableModel
            extends BGTableModel<ContractTariffOption> {

        public ContractTariffOptionTableModel() {
            // The class name is passed to the base model as its identifier, so both instances
            // share it.
            super(ContractTariffOptionTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Название", -1, 150, -1, "optionTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 150, -1, "optionComment", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Время активации", 150, 150, 200, "timeFrom", false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Время окончания", 150, 150, 200, "timeTo", false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            // The activation cost column is the only one passing true for this flag; it uses a
            // decimal renderer, while the two time columns show date and time.
            addColumn("Стоимость активации", 180, 180, 180, "summa", true, DecimalTableCellRenderer.DEFAULT());
        }
    }

    class TariffOptionEditor
            extends BGEditorDialog<TariffOption> {

        /**
         * Stays null if creating the plugin panel throws, so every use below checks for null
         * first.
         */
        private BGControlPanelPluginControls extensionPanel;

        private BGUComboBox<TariffOption> optionComboBox = new BGUComboBox<>();
        private BGUComboBox<TariffOptionActivateMode> modeComboBox = new BGUComboBox<>();
        /**
         * Default choice: the period is left to the activation mode, and the period control stays
         * disabled.
         */
        private JRadioButton autoMode = new JRadioButton("автоматически (задан в режиме активации)");
        private JRadioButton manualMode = new JRadioButton("пользовательский");
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
        /**
         * Holds the two radio buttons; their action commands "auto" and "manual" are what doApply
         * and the listener compare against.
         */
        private ButtonGroup buttonGroup = new ButtonGroup();
        private BGTextArea comment = new BGTextArea(3, 40);

        public TariffOptionEditor(String title, TariffOption data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // Shared by both radio buttons: the period control is enabled only while the selected
            // button's action command is "manual".
            ActionListener actionListener = e -> {
                period.setEnabled("manual".equals(buttonGroup.getSelection().getActionCommand()));
            };
            autoMode.setActionCommand("auto");
            autoMode.setSelected(true);
            autoMode.addActionListener(actionListener);
            buttonGroup.add(autoMode);

            manualMode.setActionCommand("manual");
            manualMode.addActionListener(actionListener);
            buttonGroup.add(manualMode);

            // Matches the preselected auto mode, since selecting it through code does not fire the
            // listener.
            period.setEnabled(false);

            panel.add(new JLabel("Опция:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(optionComboBox,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Режим активации:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(modeComboBox,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Период:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(autoMode,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(manualMode,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(period,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(comment, 500, 60),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));


            try {
                // Plugins receive, in this order, the mode combo, the contract id, the shared
                // activation flag, and the button group and period control each wrapped in an
                // AtomicReference.
                extensionPanel = new BGControlPanelPluginControls(ContractTariffOptionEditor.class.getName(), panel, new Object[]{
                        modeComboBox,
                        ContractTariffOptionEditor.this.getContractId(),
                        standartActivation,
                        new AtomicReference<>(buttonGroup),
                        new AtomicReference<>(period)});

                panel.add(extensionPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

                // If this call or the plugin setup throws, the error is shown and the dialog opens
                // with whatever was filled so far.
                List<TariffOption> list = getTariffOptionService().tariffOptionListAvailable(ContractTariffOptionEditor.this.getContractId(), null, null, false, false);
                // enabled options first, then a separator, then the disabled ones
                List<TariffOption> result = new ArrayList<>();
                list.forEach(option -> {
                    if (option.isEnable()) {
                        result.add(option);
                    }
                });
                // The separator is an ordinary TariffOption built with only a title, so it is a
                // selectable item in the combo.
                result.add(TariffOption.builder().setTitle("-----").build());
                list.forEach(option -> {
                    if (!option.isEnable()) {
                        result.add(option);
                    }
                });

                // The option listener is only added further down, so this explicit reload fills
                // the modes for the initially selected option.
                optionComboBox.setData(result);
                reloadModeCombo();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            optionComboBox.addActionListener((e) -> {
                reloadModeCombo();
            });

            // Reacts only to SELECTED events, so one change of mode calls the extension once
            // rather than again for the deselection.
            modeComboBox.addItemListener(e -> {
                if (extensionPanel != null && e.getStateChange() == ItemEvent.SELECTED) {
                    extensionPanel.invokeSetData();
                }
            });
        }

        @Override
        public boolean doApply()
                throws Exception {
            // Returning true closes the dialog. Every failure path returns false and keeps the
            // user's input.
            TariffOption option = optionComboBox.getSelectedItem();
            TariffOptionActivateMode mode = modeComboBox.getSelectedItem();
            if (option == null || mode == null) {
                ClientUtils.showErrorMessageDialog("Выберите опцию и режим активации!");
            } else {
                try {
                    // Extension controls may veto the whole activation by returning false, which
                    // keeps the dialog open, or clear standartActivation to take over the service
                    // call themselves; the success path below then still publishes the tree event
                    // and refreshes.
                    if (extensionPanel == null || extensionPanel.invokeBeforeAction(standartActivation)) {
                        if (standartActivation.get()) {
                            // Auto mode sends a null period; manual mode sends the period chosen
                            // in the control.
                            Period optionPeriod = "auto".equals(buttonGroup.getSelection().getActionCommand()) ? null : period.getPeriod();
                            ContractTariffOptionData optionActivate = new ContractTariffOptionData();
                            optionActivate.setContractId(ContractTariffOptionEditor.this.getContractId());
                            optionActivate.setOptionId(option.getId());
                            optionActivate.setModeId(mode.getId());
                            optionActivate.setPeriod(optionPeriod);
                            optionActivate.setComment(comment.getText());

                            getTariffOptionService().contractTariffOptionActivate(optionActivate);
                        }

                        // Published after both standard and extension-driven activation; the first
                        // constructor argument is 0.
                        EventBus.publish(new UpdateContractTreeEvent(0, ContractTariffOptionEditor.this.getContractId()));
                        ContractTariffOptionEditor.this.performAction("refresh");
                        return true;
                    }
                } catch (Exception e) {
                    ClientUtils.showErrorMessageDialog(e);
                }
                // A veto or a failed call keeps the dialog open with the input.
                return false;
            }
            // Reached when the option or mode is not selected, after the error message has been
            // shown.
            return false;
        }

        /**
         * Exposes the mode combo, the same instance that is handed to the extension panel.
         */
        public BGUComboBox<TariffOptionActivateMode> getTariffOptionModeComboBox() {
            return modeComboBox;
        }

        /**
         * Replaces the mode list with the selected option's modes. A null selection leaves the
         * previous modes in place. In either case the extension panel then reloads its data.
         */
        private void reloadModeCombo() {
            TariffOption option = optionComboBox.getSelectedItem();
            if (option != null) {
                modeComboBox.setData(option.getActivateModeList());
            }

            if (extensionPanel != null) {
                extensionPanel.invokeSetData();
            }
        }
    }
}
