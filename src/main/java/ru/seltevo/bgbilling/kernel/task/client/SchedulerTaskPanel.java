/*
 * Shows scheduler jobs in a single-selection table and lets the user add, edit and delete them
 * through the SchedulerService port. Building the panel ends by firing the refresh action. Refresh
 * rebuilds the module choice list and reloads every job, whatever its status. Add and edit open a
 * TaskEditor on a new or selected LightweightTaskData, handing it this panel, whose modules and
 * priorityItems lists are package-visible. Delete calls the service and then refreshes again.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Задания планировщика: список, добавление и изменение (TaskEditor), удаление.
 */
public class SchedulerTaskPanel extends BGUPanel {

    /** Приоритеты заданий. */
    final List<IdTitle> priorityItems = List.of( new IdTitle( 1, "Низкий" ), new IdTitle( 2, "Обычный" ), new IdTitle( 3, "Высокий" ) );

    /**
     * Модули для выбора задачи: "-2" - модуль не выбран, "0" - ядро, "-1" - разделитель перед
     * экземплярами модулей (ключ - код модуля).
     */
    final List<KeyValue> modules = new ArrayList<>();

    /**
     * Holds the table rows; edit and delete read the current row from it with getSelectedRow.
     */
    private final TaskTableModel model = new TaskTableModel();
    /**
     * Null until the first getSchedulerService call, so always read it through that method.
     */
    private SchedulerService schedulerService;

    @Override
    protected void jbInit() {
        BGUTable table = new BGUTable( model );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit( table, this );

        setLayout( new GridBagLayout() );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                              GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // The first load runs only after the table is attached to the model, so the first refresh
        // fills a table that is already laid out.
        performAction( "refresh" );
    }

    SchedulerService getSchedulerService() {
        if( schedulerService == null ) {
            // Once obtained, the port is cached and reused by every action.
            schedulerService = getContext().getPort( SchedulerService.class );
        }
        return schedulerService;
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> {
            // Cleared first so that repeated refreshes do not append duplicate entries after the
            // placeholder.
            modules.clear();
            modules.add( new KeyValue( "-2", "--- выберите модуль ---" ) );
            boolean separated = false;
            for( KeyValue module : getSchedulerService().getModuleList() ) {
                // The separator goes before the first key other than "0". For example, a service
                // list of "0", "1", "3" becomes "-2", "0", "-1", "1", "3". A list holding only the
                // kernel gets no separator.
                if( !"0".equals( module.getKey() ) && !separated ) {
                    modules.add( new KeyValue( "-1", "Модули" ) );
                    separated = true;
                }
                modules.add( module );
            }
            // A null status asks for jobs in any state, so disabled jobs are listed too.
            model.setData( getSchedulerService().getSchedulerTasks( null ) );
        } );

        // A fresh bean has id 0, which the server's update treats as an insert, together with
        // status ENABLED and priority 2.
        new BGActionNew( this, e -> new TaskEditor( "Новое задание", new LightweightTaskData(), this ).open() );

        new BGActionEdit( this, e -> {
            LightweightTaskData task = model.getSelectedRow();
            if( task == null ) {
                // Edit with no row selected reports a message, whereas delete below silently does
                // nothing.
                throw new BGMessageException( "Выберите задание" );
            }
            new TaskEditor( "Задание #" + task.getId(), task, this ).open();
        } );

        new BGActionDelete( this, e -> {
            LightweightTaskData task = model.getSelectedRow();
            // Nothing happens when no row is selected or when the user declines the confirmation.
            if( task != null && ClientUtils.confirmDelete( "задание #" + task.getId() + " " + task.getTitle() ) ) {
                getSchedulerService().deleteTask( task.getId() );
                // Reloading removes the deleted row and also rebuilds the module list.
                performAction( "refresh" );
            }
        } );
    }

    /**
     * Задания: код, задачи, время запуска, период, приоритет, состояние, комментарий.
     */
    private class TaskTableModel extends BGTableModel<LightweightTaskData> {

        TaskTableModel() {
            super( SchedulerTaskPanel.class.getName() );
        }

        @Override
        protected void initColumns() {
            // The id column comes first, which puts the run-time column at index 2 and priority at
            // index 4, as getValue's switch expects. Adding a column in front would shift both
            // indexes.
            addColumnId();
            addColumn( "Задачи", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            // No property name is given, so this column's text comes only from getValue case 2.
            addColumn( "Время запуска", 250, 150, -1, null, false, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Период", 160, 160, 200, "period", true, new PeriodTableCellRenderer() );
            addColumn( "Приоритет", 90, 90, 90, "priority", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Состояние", 90, 90, 90, "taskStatus", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( LightweightTaskData task, int column ) throws Exception {
            switch( column ) {
                case 2:
                    // Minutes and hours are unpacked with base 0, and days, weekdays and months
                    // with base 1. This matches the field encodings, where bit N means value N or
                    // value N+1.
                    return "мин: " + values( task.getMin(), 0 ) + "; ч: " + values( task.getHour(), 0 ) + "; дни: " + values( task.getDay(), 1 )
                           + "; дни недели: " + values( task.getDayOfWeek(), 1 ) + "; мес: " + values( task.getMonth(), 1 );
                case 4:
                    // Maps the priority number to its title. A value outside 1-3, such as 5, is
                    // shown as "5".
                    return priorityItems.stream().filter( p -> p.getId() == task.getPriority() ).findFirst()
                        .map( IdTitle::getTitle ).orElse( String.valueOf( task.getPriority() ) );
                default:
                    return super.getValue( task, column );
            }
        }

        private String values( long mask, int base ) {
            // A zero mask means any value and is shown as "*" instead of being unpacked.
            return mask == 0 ? "*" : Utils.unpackValues( mask, base );
        }
    }
}
