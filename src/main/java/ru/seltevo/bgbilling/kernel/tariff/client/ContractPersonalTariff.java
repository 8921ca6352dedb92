/*
 * Swing panel that lists a contract's personal tariffs in a table and lets the user refresh, add,
 * edit and delete them through ContractTariffService, or open the tree of the selected tariff. A
 * CardLayout switches between two named cards, "table" and "tree". Each of the four toolbar
 * handlers first checks that the table card is visible, so they do nothing while the tree is
 * shown. Add and edit both open PersonalTariffEditorDialog, whose doApply validates the form,
 * copies it into the bean, calls personalTariffUpdate and then fires the "refresh" action to
 * reload the table.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.IntTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

/**
 * Панель персональных тарифов договора.
 */
public class ContractPersonalTariff
    extends BGUPanel
{
    /**
     * Shared by jbInit, openTree and openTable; the card names "table" and "tree" passed to add
     * and show must match exactly.
     */
    private CardLayout cardLayout = new CardLayout();
    /**
     * Holds the loaded rows; its selected row drives edit, delete and openTree.
     */
    private PersonalTariffTableModel tableModel = new PersonalTariffTableModel();
    /**
     * Re-initialised with the selected tariff's tree id each time the tree card opens, and closed
     * when the user returns to the table.
     */
    private TariffTree tariffTree = new TariffTree();

    /**
     * Its visibility is the test the actions use to know whether the table card is on screen.
     */
    private JPanel tablePanel = new JPanel(new GridBagLayout());
    private JPanel treePanel = new JPanel(new GridBagLayout());

    @Override
    protected void jbInit()
        throws Exception
    {
        BGUTable table = new BGUTable(tableModel);

        JButton showTree = new JButton("Открыть дерево");
        showTree.addActionListener(e -> openTree());
        // The scroll pane gets weight 1 in both directions and fills the card, while the button
        // row below has vertical weight 0 and keeps its natural height.
        tablePanel.add(new JScrollPane(table),
                       new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        tablePanel.add(showTree, new GridBagConstraints(0, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        JButton showTable = new JButton("Закрыть дерево");
        showTable.addActionListener(e -> openTable());
        treePanel.add(tariffTree.getViewable(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        treePanel.add(showTable, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // The layout must be set before the panels are added, because Container.add passes the
        // string constraint to the current layout; with the default layout the card names would
        // never reach the CardLayout.
        setLayout(cardLayout);
        add(tablePanel, "table");
        add(treePanel, "tree");
        // The table card is the one shown when the panel first appears.
        cardLayout.show(this, "table");

        BGSwingUtilites.handleEdit(table, this, "edit");
    }

    @Override
    protected void initActions()
    {
        // обновить перечень тарифов
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            if (tablePanel.isVisible()) {
                // Replaces the whole model content with the server list for the current contract,
                // inside tryCall.
                tryCall(() -> tableModel.setData(getContext().getWebService(ContractTariffService.class).personalTariffList(getContext().getContractId())));
            }
        }).setIcon(ClientUtils.getIcon("refresh"));

        // добавить тариф
        new AbstractBGUPanel.BGActionNew(this, e -> {
            if (tablePanel.isVisible()) {
                // A new bean carries only the contract id and today's date as its start; the other
                // fields stay at the bean's defaults until the dialog fills them.
                PersonalTariff personalTariff = new PersonalTariff();
                personalTariff.setContractId(getContext().getContractId());
                personalTariff.setDate1(new GregorianCalendar());

                // Nothing is saved here; the dialog's doApply sends the bean to the server.
                new PersonalTariffEditorDialog("Новый персональный тариф", personalTariff).open();
            }
        });

        // редактирование тарифа
        new AbstractBGUPanel.BGActionEdit(this, e -> {
            if (tablePanel.isVisible()) {
                // The row from the table only provides the id, and a fresh copy is fetched from
                // the server. If that fetch fails, getPersonalTariff returns null, map yields an
                // empty Optional, and the "select a tariff" message appears after the error
                // dialog.
                tableModel.optSelectedRow()
                          .map(row -> getPersonalTariff(row.getId()))
                          .ifPresentOrElse(personalTariff -> new PersonalTariffEditorDialog("Редактор персонального тарифа", personalTariff).open(),
                               () -> ClientUtils.showErrorMessageDialog("Выберите тариф для редактирования"));
            }
        });

        // удалить тариф
        new AbstractBGUPanel.BGActionDelete(this, e -> {
            if (tablePanel.isVisible()) {
                PersonalTariff personalTariff = tableModel.getSelectedRow();
                // With no selection the action does nothing and shows no message; with a
                // selection, the user must confirm before anything is sent.
                if (personalTariff != null && ClientUtils.confirmDelete("персональный тариф [#" + personalTariff.getId() + "]")) {
                    // Everything runs inside one lambda, so if the delete call throws, neither the
                    // table refresh nor the UpdateContractTreeEvent publication runs.
                    tryCall(() -> {
                        getContext().getWebService(ContractTariffService.class)
                                .personalTariffDelete(getContext().getContractId(), personalTariff.getId());

                        performAction("refresh");

                        // обновление дерева лицевых счетов
                        EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
                    });
                }
            }
        });
    }

    /**
     * Returns null when the service call throws, after showing the exception to the user; callers
     * must handle that null.
     */
    private PersonalTariff getPersonalTariff(int id)
    {
        PersonalTariff personalTariff = null;
        try {
            personalTariff = getContext().getWebService(ContractTariffService.class)
                    .personalTariffGet(id);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return personalTariff;
    }

    /**
     * Открыть дерево тарифов.
     */
    private void openTree()
    {
        // Requires a selected row; its tree id is used to load the tree before the card switches.
        PersonalTariff personalTariff = tableModel.getSelectedRow();
        if (personalTariff != null) {
            tariffTree.init(this, personalTariff.getTreeId());
            cardLayout.show(this, "tree");
        } else {
            ClientUtils.showMessageDialog("Выберите строку!");
        }
    }

    /**
     * Открыть таблицу персональных тарифов.
     */
    private void openTable()
    {
        // The tree is closed before the table card is shown again, so the next openTree starts
        // from a fresh init.
        tariffTree.close();
        cardLayout.show(this, "table");
    }

    /**
     * Inner class, so it can be created only with an enclosing panel instance.
     */
    class PersonalTariffTableModel
            extends BGTableModel<PersonalTariff>
    {
        public PersonalTariffTableModel()
        {
            super(PersonalTariffTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Column identifiers "pos", "period" and "title" are the keys getValue checks; the
            // title column has no fixed maximum width (-1).
            addColumnId();
            addColumn("Позиция", 100, 100, 100, "pos", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Период", 200, 200, 200, "period", true, new PeriodTableCellRenderer());
            addColumn("Название", 200, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(PersonalTariff val, int column)
                throws Exception
        {
            // The bean has no single period property, so this column is built from date1 and date2
            // converted to Date. Every other column falls through to the base class lookup.
            if ("period".equals(getIdentifier(column))) {
                return new Period(TimeUtils.convertCalendarToDate(val.getDate1()),
                                  TimeUtils.convertCalendarToDate(val.getDate2()));
            }

            return super.getValue(val, column);
        }
    }

    /**
     * Edits the bean passed to the constructor in place, through the inherited data field.
     */
    class PersonalTariffEditorDialog
        extends BGEditorDialog<PersonalTariff>
    {
        private BGTextField title = new BGTextField(10);
        private BGControlPanelDateNoB date1 = new BGControlPanelDateNoB();
        private BGControlPanelDateNoB date2 = new BGControlPanelDateNoB();
        private IntTextField pos = new IntTextField(5);
        private BGTextField titleWeb = new BGTextField(10);
        /**
         * Free-text configuration of the tariff, shown on its own tab and stored as plain text.
         */
        private BGConfigEditorPane config = new BGConfigEditorPane();

        public PersonalTariffEditorDialog(String title, PersonalTariff data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            // Builds both tabs, then copies every editable field from data into its widget so the
            // form opens pre-filled.
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.add(getBasePanel(), "Параметры");
            tabbedPane.add(getConfigPanel(), "Конфигурация");

            panel.add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 10, 5), 0, 0));

            title.setText(data.getTitle());
            titleWeb.setText(data.getTitleWeb());
            date1.setDateCalendar(data.getDate1());
            date2.setDateCalendar(data.getDate2());
            // The position is shown as text via String.valueOf and parsed back in doApply.
            pos.setText(String.valueOf(data.getPos()));
            config.setText(data.getConfig());
        }

        private JPanel getBasePanel()
        {
            // Each label and field uses gridy RELATIVE in column 0, so the order of the add calls
            // is the top-to-bottom order on screen.
            JPanel panel = new JPanel(new GridBagLayout());
            //Строчка Позиция
            panel.add(new JLabel("Позиция: "), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(pos, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));
            //Строчка Название
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));
            //Строчка Название в кабинете
            panel.add(new JLabel("Название в личном кабинете:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add(titleWeb, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));
            //Строчка Период
            panel.add(new JLabel("Период: "), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            // The glue added next has weight 1 in both directions, so it takes all spare height
            // and keeps these rows at the top.
            panel.add(getPosPeriodPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 5, 0, 5), 0, 0));

            //заполнитель
            panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

            return panel;
        }

        private JPanel getConfigPanel()
        {
            JScrollPane scrollPane = new JScrollPane(config);
            // Because the scroll pane is added with fill NONE, it keeps this 600 by 200 preferred
            // size rather than stretching with the dialog.
            scrollPane.setPreferredSize(new Dimension(600, 200));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

            return panel;
        }

        private JPanel getPosPeriodPanel()
        {
            // gridx is increased after each add, placing date1, the " по " label and date2 in
            // columns 0, 1 and 2 of a single row.
            int gridx = 0;
            JPanel panel = new JPanel(new GridBagLayout());

            panel.add(date1, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(new JLabel(" по "), new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(date2, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        @Override
        public boolean doApply()
                throws Exception
        {
            // Checks run in order, title first and then the start date, and each failure returns
            // false before data is changed or the service is called. The end date may be left
            // empty.
            if (Utils.isBlankString(title.getText())) {
                ClientUtils.showErrorMessageDialog("Введите название тарифа!");
                return false;
            }

            if (date1.getDateString().isEmpty()) {
                ClientUtils.showErrorMessageDialog("Укажите начало периода!");
                return false;
            }

            // The form is copied into data only after validation passes, and the result of
            // tryCallBoolean becomes the result of doApply.
            return ContractPersonalTariff.this.tryCallBoolean(() -> {
                data.setTitle(title.getText());
                data.setTitleWeb(titleWeb.getText());

                data.setConfig(config.getText());
                // The position text goes through Utils.parseInt rather than Integer.parseInt.
                data.setPos(Utils.parseInt(pos.getText()));

                data.setDate1(date1.getDateCalendar());
                data.setDate2(date2.getDateCalendar());

                // The same update call is used for new and existing tariffs, with the contract id
                // passed along with the bean.
                ContractPersonalTariff.this.getContext().getWebService(ContractTariffService.class)
                        .personalTariffUpdate(ContractPersonalTariff.this.getContext().getContractId(), data);

                // Reloads the table through the panel's "refresh" action; it runs only if the
                // update call did not throw.
                ContractPersonalTariff.this.performAction("refresh");
            });
        }
    }
}
