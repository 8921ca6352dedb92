/*
 * Checks the scheduler statistics panel. The test creates a task through SchedulerService and
 * writes four log rows for it: three in the current month and one started last month. It sets the
 * pager and selects the new task in the filter, then reads the id, title and duration columns of
 * the visible rows and the total-count label. It then moves to the next page. The expected rows
 * show durations derived from the start and finish times, three records counted in all, and the
 * third record alone on the second page.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;

/**
 * Статистика планировщика: запуски задачи за период по страницам.
 */
public class SchedulerStatisticPanelTest extends ClientTestBase {

    @Test
    public void runsOfChosenTaskByPeriodAndPage() throws Exception {
        ClientContext context = new ClientContext( "kernel", 0, 0, "" );
        LightweightTaskData task = new LightweightTaskData();
        task.getDependentTasks().add( new DependentTask().setTitle( "Выгрузка" ).setClassName( "test.Export" ).setModuleId( 0 ) );
        int id = context.getPort( SchedulerService.class ).updateTask( task );
        // The ISO date of day 1 of the current month is used as the date part of the timestamps
        // below.
        String month = LocalDate.now().withDayOfMonth( 1 ).toString();
        sql( "INSERT INTO scheduled_task_log (task_id, task_title, start_time, finish_time) VALUES"
             + " (" + id + ", 'Выгрузка', '" + month + " 01:00:00', '" + month + " 02:02:03.456'),"
             + " (" + id + ", 'Выгрузка', '" + month + " 03:00:00', '" + month + " 03:00:01'),"
             + " (" + id + ", 'Выгрузка', '" + month + " 05:00:00', '" + month + " 05:00:00'),"
             + " (" + id + ", 'Выгрузка', '" + LocalDate.now().minusMonths( 1 ).withDayOfMonth( 1 ) + " 05:00:00', '2000-01-01')" );

        SchedulerStatisticPanel panel = show( new SchedulerStatisticPanel( context ) );
        BGTableModel<?> model = field( panel, "tableModel" );
        edt( () -> {
            ((BGControlPanelPages)field( panel, "page" )).setPage( new Page( 3, 2 ) );
            BGUComboBox<LightweightTaskData> filter = field( panel, "taskFilter" );
            // Selects the created task by id; get() throws if the filter has not loaded it.
            filter.setSelectedItem( filter.getData().stream().filter( t -> t.getId() == id ).findFirst().get() );
            return null;
        } );
        List<String> rows = edt( () -> IntStream.range( 0, model.getRowCount() )
            .mapToObj( i -> model.getValueAt( i, 0 ) + " " + model.getValueAt( i, 1 ) + " " + model.getValueAt( i, 4 ) ).collect( Collectors.toList() ) );
        // 01:00:00 to 02:02:03.456 gives 01:02:03.456, and 03:00:00 to 03:00:01 gives
        // 00:00:01.000. The zero-length 05:00 run is left for the next page.
        assertEquals( List.of( id + " Выгрузка 01:02:03.456", id + " Выгрузка 00:00:01.000" ), rows );
        assertEquals( "Всего записей: 3", edt( () -> ((JLabel)field( panel, "recordCountLabel" )).getText() ) );

        BGControlPanelPages pages = field( panel, "page" );
        edt( () -> find( pages, ">" ).doClick() );
        // The next page holds only the remaining current-month record.
        assertEquals( 1, (int)edt( model::getRowCount ) );
        // The filter still shows the task, displayed as "[#id] title".
        assertEquals( "[#" + id + "] Выгрузка", edt( () -> String.valueOf( ((BGUComboBox<?>)field( panel, "taskFilter" )).getSelectedItem() ) ) );
    }
}
