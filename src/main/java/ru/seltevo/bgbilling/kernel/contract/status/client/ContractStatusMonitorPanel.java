/*
 * Swing panel for finding contracts by status and balance, changing their status, and exporting
 * them. The user sets criteria across the label tabs on the left and the filter tab on the right.
 * doFilter reads every widget into one contractSearch call, and setTableModel pushes the returned
 * page into the table, the pager and the count label. Pager events and a status change both re-run
 * the same search on the current page. Save re-runs it with its own page object and writes the
 * rows as semicolon-separated CSV. Reference lists (labels, services, statuses) are filled only by
 * the refresh action, and the status service is fetched on first use and cached.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import au.com.bytecode.opencsv.CSVWriter;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

/**
 * All filter widgets are fields so that doFilter can read their current state whenever a search
 * runs, whether it comes from the show button, the pager, a status change or an export.
 */
public class ContractStatusMonitorPanel extends BGUPanel
{
    /**
     * Its selected labels go to contractSearch as the argument just before notGroupTree's; it sits
     * in the first tab of the left panel.
     */
    private ContractLabelTree groupTree = new ContractLabelTree();
    /**
     * Loaded from the same label list call as groupTree; its selection is passed right after
     * groupTree's, in the tab for excluded labels.
     */
    private ContractLabelTree notGroupTree = new ContractLabelTree();

    //Услуги для поиска услуг с лимитом
    private BGControlPanelListSelect serviceList = new BGControlPanelListSelect();

    //Статусы для поиска содержащихся в данных статусах
    private BGControlPanelListSelect statusList = new BGControlPanelListSelect();

    //Сумма для поиска услуг с лимитом
    private FloatTextField serviceMax = new FloatTextField(7);

    /**
     * Set only by setTableModel, to the record count of the last successful search's page, so a
     * failed search leaves the old number.
     */
    private JLabel countLabel = new JLabel();
    /**
     * Shared by the on-screen searches: doFilter takes its page from here, and its property
     * changes whose names begin with "to" trigger a new search.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * Second tab of the filter area; its OK button runs changeStatus, which reads status id, dates
     * and comment from it.
     */
    private StatusControlPanel statusControl = new StatusControlPanel();

    /**
     * Bounded to plus or minus one million in getFilter1Panel; the raw text, possibly empty, is
     * sent to the search rather than a parsed number.
     */
    private IntTextField saldoFromTf = new IntTextField();
    private IntTextField saldoToTf = new IntTextField();
    /**
     * The three mode buttons are joined in one ButtonGroup in getFilter1Panel, so exactly one
     * stays selected; credit starts selected.
     */
    private JRadioButton modeCredit = new JRadioButton("кредит", true);
    private JRadioButton modeDebet = new JRadioButton("дебет");
    private JRadioButton modeAll = new JRadioButton("все");
    private JCheckBox subContract = new JCheckBox("включать субдоговора с независимым балансом");
    private JCheckBox monthLimit = new JCheckBox("баланс < лимита");
    private JCheckBox prevMonthLimit = new JCheckBox("баланс на начало месяца < лимита");
    /**
     * Gates saldoTf and saldoMonths: while unchecked, doFilter sends zero months and a zero amount
     * whatever those fields contain.
     */
    private JCheckBox saldoCh = new JCheckBox("сальдо больше на ");
    private FloatTextField saldoTf = new FloatTextField();
    private IntTextField saldoMonths = new IntTextField();
    /**
     * Holds KeyValue pairs whose key is sent as the sort argument; filled in getFilter2Panel.
     */
    private BGUComboBox<KeyValue> sort = new BGUComboBox<KeyValue>();
    /**
     * Limited to 0..1000 and starts at "0"; the number is combined with the unit key from
     * statusPeriodUnit.
     */
    private IntTextField statusPeriodTf = new IntTextField();
    private BGUTable table;
    private BGUComboBox<KeyValue> statusPeriodUnit = new BGUComboBox<KeyValue>();
    /**
     * Created in getRightPanel, so it is null until jbInit has run; save reads the target file
     * from it.
     */
    private BGSelectFilePanel selectFilePanel;

    /**
     * Left null until getContractStatusService first needs it, then reused for every call.
     */
    private ContractStatusService contractStatusService = null;

    /**
     * The one model behind the table: setTableModel replaces its rows, changeStatus reads its
     * selection, and save checks its row count.
     */
    private MonitorStatusResultTableModel tableModel = new MonitorStatusResultTableModel();

    public ContractStatusMonitorPanel()
    {
        // Keys the pager with this class's fully qualified name, in the same way the table model
        // passes its own class name to its superclass.
        pagePanel.setKey(getClass().getName());
    }

    @Override
    protected void jbInit()
    throws Exception
    {
        // getLeftPanel and getRightPanel create and wire every child component, including
        // listeners and selectFilePanel, so none of them exist before jbInit runs.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getRightPanel(), 400);
        setLayout(new GridBagLayout());
        // Weights of 1 and BOTH fill let the split pane take all the panel's space, with small
        // insets on the left, right and bottom.
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    /**
     * Левая панель с выбором меток
     */
    private JPanel getLeftPanel()
    {
        // The third tab: the usage limit row at the top and the service list below it, which gets
        // the extra height through weighty 1.
        JPanel accountPanel = new JPanel(new GridBagLayout());
        accountPanel.setMinimumSize(new Dimension(200, 100));
        accountPanel.setPreferredSize(new Dimension(230, 100));
        accountPanel.add(getServiceMaxPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        accountPanel.add(serviceList, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 2, 2), 0, 0));

        JTabbedPane groupTab = new JTabbedPane();
        groupTab.setMinimumSize(new Dimension(200, 100));
        groupTab.setPreferredSize(new Dimension(230, 100));
        // Each tree is wrapped in a scroll pane so large label trees scroll inside the tab.
        groupTab.addTab("Метки", BGSwingUtilites.wrapPanel(new JScrollPane(groupTree)));
        groupTab.addTab("Искл. метки", BGSwingUtilites.wrapPanel(new JScrollPane(notGroupTree)));
        groupTab.addTab("Наработка", accountPanel);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(groupTab, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getServiceMaxPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        // HTML text lets the long caption wrap; weightx 1 gives it the spare width while "<=" and
        // the amount field keep their preferred size.
        panel.add(new JLabel("<html>Наработка по услугам за прошлый и текущий месяцы</html>"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(new JLabel("<="), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(serviceMax, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Правая панель
     */
    private JPanel getRightPanel()
    {
        BGButton saveButton = new BGButton("Сохранить");
        // Only IOException from save is caught here and shown in an error dialog; search errors
        // are already shown inside doFilter.
        saveButton.addActionListener(e ->
        {
            try {
                save();
            } catch (IOException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        selectFilePanel = new BGSelectFilePanel();
        selectFilePanel.setFileFilter("csv", "CSV File");
        table = new BGUTable(tableModel);
        // A left double-click opens the contract of the model's selected row in the client.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                {
                    ClientUtils.openContract(tableModel.getSelectedRow().getContractId());
                }
            }
        });

        pagePanel.addPropertyChangeListener(e ->
        {
            String propertyName = e.getPropertyName();
            // Property names can be null on a PropertyChangeEvent, hence the check; only names
            // beginning with "to" start a search, and other property changes are ignored.
            if(propertyName != null && propertyName.startsWith("to"))
            {
                // Passes pagePanel itself, so the search uses the page the pager has just moved
                // to.
                setTableModel(doFilter(pagePanel));
            }
        });

        statusControl.getOkButton().addActionListener(e -> changeStatus());

        JPanel countPanel = new JPanel(new GridBagLayout());
        // Empty label with weightx 1 takes the spare width and pushes the count and the pager to
        // the right edge.
        countPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        countPanel.add(new JLabel("Всего договоров:"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        countPanel.add(countLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        countPanel.add(pagePanel, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        JTabbedPane filterStatusTabbedPane = new JTabbedPane();
        filterStatusTabbedPane.add(getFilterPanel(), "Фильтр");
        filterStatusTabbedPane.add(statusControl, "Управление статусом");

        JPanel saveTablePanel = new JPanel(new GridBagLayout());
        saveTablePanel.setBorder(new BGTitleBorder("Сохранить в файл"));
        saveTablePanel.add(selectFilePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        saveTablePanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        // Rows stack top to bottom: filter tabs, count and pager, the table, which alone gets
        // weighty 1, then the save row.
        panel.add(filterStatusTabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(countPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(saveTablePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    /**
     * Выгрузить договоры в CSV формате
     */
    private void save()
    throws IOException
    {
        // The check looks at the rows on screen, but the rows written come from a new search
        // below, so the file reflects the filter widgets as they are now.
        if(tableModel.getRowCount() > 0)
        {
            File outFile = selectFilePanel.getSelectedFile();
            if(outFile == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите файл!");
                return;
            }
            // A separate pager with page index 1 and page size 0 is used so that the on-screen
            // pager and its page are not changed by the export.
            BGControlPanelPages pp = new BGControlPanelPages();
            pp.setPageIndex(1);
            pp.setPageSize(0);
            SearchResult<MonitorStatusResult> result = doFilter(pp);
            // the search failed and the error has already been shown
            if(result == null)
            {
                return;
            }
            // Each line holds seven fields in the same order as the table columns: id, title,
            // comment, status, from date, to date, saldo.
            List<String[]> lines = new ArrayList<>();

            List<MonitorStatusResult> msrList = result.getList();
            for(int row = 0; row < msrList.size(); row++)
            {
                String[] line = new String[7];
                MonitorStatusResult r = msrList.get(row);
                // String.valueOf turns a null object field into the text null rather than an empty
                // cell.
                line[0] = String.valueOf(r.getContractId());
                line[1] = String.valueOf(r.getContractTitle());
                line[2] = String.valueOf(r.getContractComment());
                line[3] = String.valueOf(r.getStatus());
                line[4] = String.valueOf(r.getStatusDate());
                line[5] = String.valueOf(r.getStatusDateTo());
                line[6] = String.valueOf(r.getSaldo());
                lines.add(line);
            }
            // The writer uses the platform default charset, so Cyrillic titles and comments are
            // encoded however the client machine is configured. CSVWriter writes through a
            // PrintWriter, which keeps write errors to itself; checkError turns them into an
            // exception that reaches the button handler, which shows it.
            Writer writer = new OutputStreamWriter(new FileOutputStream(outFile));
            // Fields are separated by semicolons, and the rows are written in the order the search
            // returned them.
            CSVWriter csvWriter = new CSVWriter(writer, ';');
            csvWriter.writeAll(lines);
            csvWriter.flush();
            // The CSV writer is closed before the underlying writer; the success message appears
            // only if checkError then reports nothing.
            csvWriter.close();
            writer.close();
            if(csvWriter.checkError())
            {
                throw new IOException("Ошибка записи файла " + outFile);
            }
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выгрузка завершена.", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Нечего сохранять!", "Сообщение", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Сменить статус выделенным договорам
     */
    private void changeStatus()
    {
        // Selection comes from the model, so only rows of the current page can be changed.
        List<MonitorStatusResult> selectedRows = tableModel.getSelectedRows();
        if(selectedRows.size() == 0)
        {
            ClientUtils.showErrorMessageDialog("Выберите договоры");
            return;
        }

        // Only the start date is required; the end date and comment are passed on as they are,
        // including when empty.
        if(statusControl.getDateFrom() == null)
        {
            ClientUtils.showErrorMessageDialog("Укажите начало периода");
            return;
        }

        // Any answer other than YES, including closing the dialog, leaves the statuses untouched.
        if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Поменять статус договоров?", "Смена статуса", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            // Contract ids are copied in the order of the selected rows into the array the server
            // call takes.
            int[] cids = new int[selectedRows.size()];
            for(int i = 0; i < cids.length; i++)
            {
                cids[i] = selectedRows.get(i).getContractId();
            }
            ClientStatusUtil.changeStatusOnServer(this, getContext(), cids, 0, statusControl.getStatusId(), statusControl.getDateFrom(), statusControl.getDateTo(), statusControl.getComment());
            // Re-runs the search on the current page so the table shows the rows as the server now
            // reports them.
            setTableModel(doFilter(pagePanel));
        }
    }

    /**
     * Фильтр
     */
    private JPanel getFilterPanel()
    {
        JPanel filterPanel = new JPanel(new GridBagLayout());
        // Three columns: the status list, the filter rows with weightx 1, and the sort and buttons
        // column, which fills its cell both ways.
        filterPanel.add(getStatusPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        filterPanel.add(getFilter1Panel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
        filterPanel.add(getFilter2Panel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
        return filterPanel;
    }

    private JPanel getStatusPanel()
    {
        statusList.setBorder(BorderFactory.createTitledBorder("Статус"));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(statusList, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getFilter1Panel()
    {
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(modeCredit);
        buttonGroup.add(modeDebet);
        buttonGroup.add(modeAll);

        statusPeriodTf.setMinValue(0);
        statusPeriodTf.setMaxValue(1000);
        statusPeriodTf.setText("0");
        // The keys "day" and "month" are what doFilter sends as the unit of the time-in-status
        // value.
        statusPeriodUnit.setData(Arrays.asList(new KeyValue("day", "дней и более"), new KeyValue("month", "месяцев и более")));

        // Both saldo bounds accept the range minus to plus one million and are eight columns wide.
        saldoFromTf.setMinValue(-1_000_000);
        saldoFromTf.setMaxValue(1_000_000);
        saldoFromTf.setColumns(8);
        saldoToTf.setMinValue(-1_000_000);
        saldoToTf.setMaxValue(1_000_000);
        saldoToTf.setColumns(8);

        JPanel panelR1 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
        panelR1.add(new JLabel("Режим:"));
        panelR1.add(modeCredit);
        panelR1.add(modeDebet);
        panelR1.add(modeAll);

        JPanel panelR2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
        panelR2.add(new JLabel("Субдоговора:"));
        panelR2.add(subContract);

        JPanel panelR3 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
        panelR3.add(new JLabel("Находится в статусе: "));
        panelR3.add(statusPeriodTf);
        panelR3.add(statusPeriodUnit);

        JPanel panelR4 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
        panelR4.add(new JLabel("Сальдо от:"));
        panelR4.add(saldoFromTf);
        panelR4.add(new JLabel("до:"));
        panelR4.add(saldoToTf);

        JPanel panelR5 = new JPanel(new GridBagLayout());
        panelR5.add(saldoCh, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(saldoTf, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(new JLabel(" наработки за "), new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(saldoMonths, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(new JLabel(" пред. месяцев"), new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(panelR1, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(panelR2, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(panelR3, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(panelR4, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(monthLimit, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(prevMonthLimit, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(panelR5, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getFilter2Panel()
    {
        // The first item's empty key means no sort order is chosen; the others carry the key the
        // search receives, and the separator divides them in the list.
        List<KeyValue> sortItems = Arrays.asList(
                new KeyValue("", "----"),
                BGUComboBox.SEPARATOR2,
                new KeyValue("saldo", "сумма задолженности"),
                new KeyValue("contract.status_date", "с даты"),
                new KeyValue("contract.title", "номер договора"),
                new KeyValue("contract.comment", "комментарий договора")
        );
        sort.setData(sortItems);

        JButton balanceDumpButton = new JButton("Срез балансов");
        // The balance dump runs on the server and does not refresh the table.
        balanceDumpButton.addActionListener(e -> balanceDump());

        JButton showButton = new JButton("Вывести");
        showButton.addActionListener(e -> setTableModel(doFilter(pagePanel)));

        JPanel sortPanel = new JPanel(new GridBagLayout());
        sortPanel.add(new JLabel("Сортировка:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sortPanel.add(sort, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(sortPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Glue soaks up the extra height so the two buttons sit at the bottom of the column.
        panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
        panel.add(balanceDumpButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        panel.add(showButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private void balanceDump()
    {
        try {
            // Any exception from the service, checked or runtime, ends in an error dialog instead
            // of the success message.
            getContractStatusService().createBalanceDump();
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Срез выполнен", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private SearchResult<MonitorStatusResult> doFilter(BGControlPanelPages pagePanel)
    {
        // Mode encoding: all gives -1, credit gives 0, and the remaining choice, debit, gives 1.
        int mode = -1;
        if(modeAll.isSelected())
        {
            mode = -1;
        }
        else if(modeCredit.isSelected())
        {
            mode = 0;
        }
        else
        {
            mode = 1;
        }

        // The text is trimmed first; an empty field counts as 0, so the default "0" and a blank
        // field send the same value.
        int statusPeriod = 0;
        if(!statusPeriodTf.getText().trim().isEmpty())
        {
            statusPeriod = Integer.valueOf(statusPeriodTf.getText().trim());
        }

        // Selected status ids are joined with commas, for example ids 3 and 7 give "3,7".
        StringBuilder status = new StringBuilder("");
        for(int i : statusList.getSelectedIds())
        {
            if(status.length() > 0)
            {
                status.append(",");
            }
            status.append(i);
        }
        // With no status selected, the list's own getListValues result is sent in place of the
        // joined ids.
        if(status.length() == 0)
        {
            status.append(statusList.getListValues());
        }

        // Checkbox flags are sent as integers: 1 when checked, 0 when not.
        int subContr = 0;
        if(subContract.isSelected())
        {
            subContr = 1;
        }

        int saldoMonth = 0;
        BigDecimal saldo = BigDecimal.ZERO;
        if(saldoCh.isSelected())
        {
            if(!saldoMonths.getText().isEmpty())
            {
                saldoMonth = Integer.valueOf(saldoMonths.getText());
            }

            if(!saldoTf.getText().isEmpty())
            {
                // The text is parsed as a double and converted with BigDecimal.valueOf, so "12.5"
                // becomes 12.5.
                saldo = BigDecimal.valueOf(Double.valueOf(saldoTf.getText()));
            }
        }

        float serviceMaxVal = Utils.parseFloat(serviceMax.getText(), -1);
        Set<Integer> serviceAccountMax = new HashSet<>();
        // With a negative parsed amount the service set stays empty even if services are selected,
        // while serviceMaxVal itself is still sent.
        if(serviceMaxVal >= 0)
        {
            for(int id : serviceList.getSelectedIds())
            {
                serviceAccountMax.add(id);
            }
        }

        int balanceLimit = 0;
        if(monthLimit.isSelected())
        {
            balanceLimit = 1;
        }

        int balancePrevLimit = 0;
        if(prevMonthLimit.isSelected())
        {
            balancePrevLimit = 1;
        }

        // Stays null if the call throws, which is how callers tell a failed search from an empty
        // one.
        SearchResult<MonitorStatusResult> serResult = null;
        try {
            // Arguments follow the service method's order; only the page differs between on-screen
            // searches and the export, since it comes from the pager given as the parameter.
            serResult = getContractStatusService().contractSearch(mode, statusPeriod, statusPeriodUnit.getSelectedItem().getKey(), groupTree.getSelectedItems(false), notGroupTree.getSelectedItems(false), status.toString(),saldoFromTf.getText(), saldoToTf.getText(), sort.getSelectedItem().getKey(), subContr, pagePanel.getPage(), saldoMonth, saldo, serviceAccountMax, serviceMaxVal, balanceLimit, balancePrevLimit);
        } catch (Exception ex) {
            // The error is shown here and null is returned; setTableModel and save both return
            // early on null.
            ClientUtils.showErrorMessageDialog(ex);
        }
        return serResult;
    }

    private void setTableModel(SearchResult<MonitorStatusResult> result)
    {
        // the search failed and the error has already been shown
        if(result == null)
        {
            return;
        }
        // Rows, pager state and record count are updated together from one result, so the three
        // always describe the same search.
        tableModel.setData(result.getList());
        pagePanel.setPage(result.getPage());
        countLabel.setText(String.valueOf(result.getPage().getRecordCount()));
    }

    @Override
    protected void initActions()
    {
        // Reference data is loaded only when this refresh action runs, so the trees and lists stay
        // empty until the first refresh.
        new AbstractBGUPanel.BGActionRefresh(this, e ->
        {
            groupTree.setData(getContext().getWebService(ContractLabelService.class).getContractLabelTreeItemList(-1, false));
            notGroupTree.setData(getContext().getWebService(ContractLabelService.class).getContractLabelTreeItemList(-1, false));
            // The status control and the filter list are filled by two different service calls,
            // statusList and getStatusList(false).
            statusControl.setStatusList(getContractStatusService().statusList());

            List<BGUListItem> serviceListItems = new ArrayList<>();
            for(Service service : getContext().getWebService(ModuleService.class, 0).serviceList(0))
            {
                serviceListItems.add(new BGUListItem(service.getId(), service.getTitle()));
            }
            // Services become list items of id and title; the selected ids feed the service set in
            // doFilter.
            serviceList.getList().setData(serviceListItems);

            List<BGUListItem> statusListItems = new ArrayList<>();
            for(Status status : getContractStatusService().getStatusList(false))
            {
                statusListItems.add(new BGUListItem(status.getId(), status.getTitle()));
            }
            // Status ids stored here are the ones doFilter joins into the comma-separated status
            // argument.
            statusList.getList().setData(statusListItems);
        });
    }

    private ContractStatusService getContractStatusService()
    {
        // Fetched from the context on first use and stored, so every later call reuses the same
        // service object.
        if (contractStatusService == null)
        {
            contractStatusService = getContext().getWebService(ContractStatusService.class, 0);
        }
        return contractStatusService;
    }

    /**
     * Inner class with a fixed set of seven columns bound by name to properties of
     * MonitorStatusResult.
     */
    class MonitorStatusResultTableModel extends BGTableModel<MonitorStatusResult>
    {
        public MonitorStatusResultTableModel()
        {
            // Passes its own class name to the superclass, as the pager is keyed by the panel's
            // class name.
            super(MonitorStatusResultTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // The column order and property names mirror the seven fields save writes: id, title,
            // comment, status, from date, to date and saldo.
            addColumn("ID", 80, 80, 80, "contractId", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Договор", 100, 200, 300, "contractTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", 100, 100, -1, "contractComment", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Статус", 200, 200, 200, "status", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("С даты", 150, 150, 150, "statusDate", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("По дату", 150, 150, 150, "statusDateTo", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Сальдо", 150, 150, 150, "saldo", false, DecimalTableCellRenderer.DEFAULT());
        }
    }
}
