/*
 * Creates scheduled tasks through the kernel SchedulerService, runs the Scheduler for a chosen
 * moment and checks the run log it records. task() saves a schedule with its dependent tasks and
 * returns the saved id. run() starts every task due at the given time, waits for those threads and
 * reads that id's log. titles() reduces the log to task titles in order. The nested Step and Fail
 * classes are the task bodies, which the scheduler loads by class name: Step sleeps and Fail
 * always throws.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.server.ServerTestBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Планировщик запускает задания в их время, задачи задания - по очереди, и записывает запуски.
 */
public class SchedulerTest extends ServerTestBase {

    /** Понедельник, 10:30. */
    private static final LocalDateTime TIME = LocalDateTime.of( 2020, 3, 2, 10, 30 );

    public static class Step implements SchedulerTask {
        @Override
        public void execute( ParameterMap params, Setup setup, Connection con ) throws Exception {
            // Sleeps for the "sleep" parameter in milliseconds, with "0" when the parameter is
            // absent; task() passes sleep=100, so each Step lasts at least 100 ms, which the
            // duration check relies on.
            Thread.sleep( Utils.parseInt( params.get( "sleep", "0" ), 0 ) );
        }
    }

    public static class Fail implements SchedulerTask {
        @Override
        public void execute( ParameterMap params, Setup setup, Connection con ) throws Exception {
            // Always fails, so the log shows how the scheduler treats a failed task and the tasks
            // queued after it.
            throw new Exception( "сбой задачи" );
        }
    }

    /**
     * Client-side port to the kernel scheduler service, used both to save tasks and to read their
     * log.
     */
    private final SchedulerService service = new ClientContext( "kernel", 0, 0, "" ).getPort( SchedulerService.class );

    /**
     * Задание на 10:30 по понедельникам марта 2020 года из задач "название:класс".
     */
    private int task( TaskStatus status, String... items ) throws Exception {
        LightweightTaskData task = new LightweightTaskData();
        // Minute, hour and weekday each hold one value packed by Utils.packValues; the hour and
        // weekday results are cast to int for their setters.
        task.setMin( Utils.packValues( List.of( "30" ), 0 ) );
        task.setHour( (int)Utils.packValues( List.of( "10" ), 0 ) );
        task.setDayOfWeek( (int)Utils.packValues( List.of( "1" ), 1 ) );
        // The period bounds the dates on which the schedule may fire, so a matching weekday and
        // time after its end must not run the task.
        task.setPeriod( new Period( LocalDate.of( 2020, 3, 1 ), LocalDate.of( 2020, 3, 31 ) ) );
        task.setTaskStatus( status );
        for( String item : items ) {
            String[] parts = item.split( ":" );
            // Each "title:Class" item becomes a dependent task in item order, named by the nested
            // class's binary name such as SchedulerTest$Step so it can be loaded by name; an item
            // without a colon makes parts[1] throw ArrayIndexOutOfBoundsException.
            task.getDependentTasks().add( new DependentTask().setTitle( parts[0] ).setModuleId( 0 ).setParams( "sleep=100" )
                .setClassName( SchedulerTest.class.getName() + "$" + parts[1] ) );
        }
        // Returns the id the service gives the saved task; tests pass it to run() to read that
        // task's log.
        return service.updateTask( task );
    }

    private List<SchedulerTaskLog> run( int taskId, LocalDateTime time ) throws Exception {
        // runDue returns the threads it started for due tasks; joining each one makes every
        // started task finish and log before the log is read, and a test that expects no run then
        // reads an empty log.
        for( Thread thread : new Scheduler( Setup.getSetup() ).runDue( time ) ) {
            thread.join();
        }
        return service.getTaskLog( taskId, null, null ).getList();
    }

    private static List<String> titles( List<SchedulerTaskLog> log ) {
        return log.stream().map( SchedulerTaskLog::getTaskTitle ).collect( Collectors.toList() );
    }

    @Test
    public void tasksOfDueTaskRunOneAfterAnotherAndAreLogged() throws Exception {
        int id = task( TaskStatus.ENABLED, "первая:Step", "вторая:Step" );
        List<SchedulerTaskLog> log = run( id, TIME );
        assertEquals( List.of( "первая", "вторая" ), titles( log ) );
        // A duration of at least 100 ms shows the first task really slept, and the second starting
        // no earlier than the first finished shows the tasks ran one after another.
        assertTrue( log.get( 0 ).getDuration() >= 100 && log.get( 1 ).getStartTime() >= log.get( 0 ).getFinishTime(), log.toString() );
    }

    @Test
    public void failedTaskStopsTheTasksAfterIt() throws Exception {
        int id = task( TaskStatus.ENABLED, "сбой:Fail", "после сбоя:Step" );
        // Only the failing task appears in the log: the task after it is never started.
        assertEquals( List.of( "сбой" ), titles( run( id, TIME ) ) );
    }

    @Test
    public void taskRunsOnlyAtItsTimeInItsPeriodWhenEnabled() throws Exception {
        int id = task( TaskStatus.ENABLED, "по расписанию:Step" );
        // Each moment differs from the schedule in one way: one minute late, one hour late, the
        // next day, and five weeks later, which is the same weekday and time but past the end of
        // the period.
        for( LocalDateTime time : List.of( TIME.plusMinutes( 1 ), TIME.plusHours( 1 ), TIME.plusDays( 1 ), TIME.plusWeeks( 5 ) ) ) {
            assertEquals( List.of(), titles( run( id, time ) ), time.toString() );
        }
        // A task with DISABLED status stays unrun even at its exact scheduled time.
        int disabled = task( TaskStatus.DISABLED, "выключенная:Step" );
        assertEquals( List.of(), titles( run( disabled, TIME ) ) );
    }
}
