/*
 * Shows the scheduler's task run log for a chosen period and task, one page at a time. jbInit
 * builds a filter row (period navigator and task combo), a page bar with a record count, and the
 * table. It then wires each filter and page change to the "refresh" action that initActions
 * registers. That action reads the selected task id, the period and the page, and asks the
 * scheduler service for a SearchResult. It pushes the result's rows into the inner table model and
 * its page info back into the page bar and the count label; the inner model turns stored
 * millisecond times into dates and an H:M:S.ms duration string.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGControlPanelPeriodNavigation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class SchedulerStatisticPanel  extends BGUPanel
{
    private BGUTable statisticTable;
    private SchedulerTaskLogTableModel tableModel;

    private BGControlPanelPages page;
    private JLabel recordCountLabel;
    private BGControlPanelPeriodNavigation periodPanel;
    private BGUComboBox<LightweightTaskData> taskFilter;  //фильтр для выбора задачи в статистике
    /**
     * Null until getSchedulerService first runs; that method then caches the port taken from the
     * client context.
     */
    private SchedulerService schedulerService;

    public SchedulerStatisticPanel(ClientContext clientContext)
    {
        super(new GridBagLayout(), clientContext);
    }

    @Override
    protected void jbInit() throws Exception {
        tableModel=new SchedulerTaskLogTableModel();
        statisticTable = new BGUTable(tableModel);
        periodPanel =  new BGControlPanelPeriodNavigation();
        taskFilter = new BGUComboBox<>();

        page = new BGControlPanelPages();
        recordCountLabel = new JLabel();

        // The default filter covers the whole current month, from its start to its end.
        periodPanel.setDateFrom(TimeUtils.getStartMonth(new Date()));
        periodPanel.setDateTo(TimeUtils.getEndMonth(new Date()));

        List<LightweightTaskData> taskList=getSchedulerService().getSchedulerTasks(null);
        // A placeholder with id -1 is put first so the combo opens with no task chosen; refresh
        // passes that -1 to getTaskLog like any other id. The list the service returns must accept
        // this insert.
        taskList.add(0, new LightweightTaskData(-1,"Не выбрано"));
        // getTaskList rewrites titles in place, so the placeholder also shows as "[#-1] Не
        // выбрано".
        taskFilter.setModel(getTaskList(taskList));

        JPanel pagePanel = new JPanel(new GridBagLayout());
        pagePanel.add(recordCountLabel, new GridBagConstraints(0, 0, 1, 1,  0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        pagePanel.add(page, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,	GridBagConstraints.NONE,  new Insets(3, 10, 3, 3), 0, 0));

        add(getFilterPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        add(pagePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
        // Only the table row gets vertical weight, so extra height goes to the log while the
        // filter and page rows keep their preferred size.
        add(new JScrollPane(statisticTable), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        // Period and page changes refresh without resetting the page index, so paging stays where
        // it is.
        PropertyChangeListener listener=e-> performAction("refresh");
        periodPanel.addPropertyChangeListener(listener);
        page.addPropertyChangeListener(listener);
        taskFilter.addActionListener(e -> {
            // A different task changes the result set, so paging restarts at page 1 before the
            // reload.
            page.setPageIndex(1);
            performAction("refresh");
        });
    }

    /**
     * k advances once per component, placing label, period, label and combo in columns 0 to 3 of
     * one row; only the combo takes horizontal weight and fills the leftover width.
     */
    private JPanel getFilterPanel() {
        int k=0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Фильтр"));
        panel.add(new JLabel("Период: "), new GridBagConstraints(k++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 5, 0), 0, 0));
        panel.add(periodPanel, new GridBagConstraints(k++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 5, 0), 0, 0));
        panel.add(new JLabel("Задача: "), new GridBagConstraints(k++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 15, 5, 0), 0, 0));
        panel.add(taskFilter, new GridBagConstraints(k++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 5), 0, 0));
        return panel;
    }

    private SchedulerService getSchedulerService() {
        if (schedulerService==null) {
            schedulerService = getContext().getPort(SchedulerService.class);
        }
        return schedulerService;
    }

    /**
     * заполняет выпадающий список с заданиями, заполняем id и название
     */
    private DefaultComboBoxModel<LightweightTaskData> getTaskList(List<LightweightTaskData> taskList) {
        // Titles are changed on the list's own objects, so running this twice on the same list
        // would prefix twice, e.g. "[#3] [#3] Backup".
        for (LightweightTaskData lightweightTaskData: taskList){
            lightweightTaskData.setTitle(String.format("[#%d] %s",lightweightTaskData.getId(),lightweightTaskData.getTitle()));
        }
        // The model is built from an array in list order; DefaultComboBoxModel selects its first
        // item, so the placeholder starts selected.
        return new DefaultComboBoxModel<>(taskList.toArray(new LightweightTaskData[0]));
    }

    @Override
    protected void initActions()
    {
        // Runs on each refresh: the selected task's id, the navigator's period and the page bar's
        // current page form the query, and the returned page, which carries the record count, is
        // written back to the page bar and shown in the label.
        new AbstractBGUPanel.BGActionRefresh(this, (e) -> {
            LightweightTaskData selectedTask=taskFilter.getSelectedItem();
            SearchResult<SchedulerTaskLog> result = getSchedulerService().getTaskLog(selectedTask.getId(), periodPanel.getPeriod(), page.getPage());
            tableModel.setData(result.getList());
            page.setPage(result.getPage());
            recordCountLabel.setText("Всего записей: "+result.getPage().getRecordCount());
        });
    }

    class SchedulerTaskLogTableModel extends BGTableModel<SchedulerTaskLog>
    {
        /**
         * 3600000 = 60 × 60 × 1000 ms and 60000 = 60 × 1000 ms, used to split a duration into
         * hours and minutes.
         */
        private static final long msPerHour= 3600000;
        private static final long msPerMin= 60000;

        /**
         * "00" pads to at least two digits but does not cut longer numbers, so 125 hours prints as
         * 125; "000" pads milliseconds to three digits, e.g. 7 as 007.
         */
        private DecimalFormat hourMinSecFormat= new DecimalFormat("00");
        private DecimalFormat msFormat= new DecimalFormat("000");

        public SchedulerTaskLogTableModel()
        {
            super(SchedulerTaskLogTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // The order of these calls fixes the column indexes getValue switches on: 2 is start,
            // 3 is finish, 4 is duration.
            addColumn("Код задачи", 100, 100, 100, "taskId", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Название задачи", -1, -1, -1, "taskTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Время запуска", 200, 200, 200, "startTime", true, new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss.SSS"));
            addColumn("Время окончания", 200, 200, 200, "finishTime", true, new DatetimeTableCellRenderer("dd.MM.yyyy HH:mm:ss.SSS"));
            addColumn("Время выполнения, Ч:М:С.мс", 200, 200, 200, "duration", true, HorizontalAlignmentTableCellRenderer.CENTER());
        }

        @Override
        public Object getValue(SchedulerTaskLog val, int column) throws Exception
        {
            switch (column)
            {
                // Время запуска
                case 2:
                    // Times are stored as epoch-millisecond longs; wrapping them in Date lets the
                    // datetime renderer format them.
                    return new Date(val.getStartTime());
                // Время завершения
                case 3:
                    return new Date(val.getFinishTime());
                // Время выполнения
                case 4:
                {
                    // миллисекунды
                    long duration=val.getDuration();
                    //часы выполнения
                    long hour=duration/ msPerHour;
                    //Минуты выполнения
                    long min=(duration-hour* msPerHour)/ msPerMin;
                    // секунды
                    long sec=(duration-hour* msPerHour-min* msPerMin)/1000;
                    // The modulo works directly because whole hours, minutes and seconds are all
                    // multiples of 1000 ms. Example: 3723456 ms gives hour 1, min 2 (123456 /
                    // 60000), sec 3 (3456 / 1000), ms 456, shown as 01:02:03.456.
                    long ms=duration%1000;
                    String result= hourMinSecFormat.format(hour)+":"+hourMinSecFormat.format(min)+":"+hourMinSecFormat.format(sec)
                            +"."+msFormat.format(ms);

                    return result;
                }
            }
            // Columns 0 and 1 get no conversion here and are left to the base model.
            return super.getValue(val, column);
        }
    }


}
