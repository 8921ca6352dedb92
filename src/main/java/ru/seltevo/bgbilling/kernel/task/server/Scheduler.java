/*
 * Runs scheduler jobs at minute boundaries. start creates a single daemon timer thread that calls
 * runDue at the start of every minute. runDue loads enabled jobs, sorts them by priority, and
 * starts one thread for each job that isDue accepts and that is not already running. Each job
 * thread runs its enabled steps in order, logs every step through SchedulerTaskDao, stops at the
 * first failing step, and finally removes the job id from the shared running set. stop cancels the
 * timer if start was called.
 */
package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicCodeManager;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerTaskDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

/**
 * Планировщик заданий: в начале каждой минуты запускает включённые задания, время которых пришло.
 * Задание выполняется в своём потоке, в порядке приоритета (сначала высокий): его включённые
 * задачи по очереди, каждая после окончания предыдущей; после ошибки задачи следующие не
 * выполняются. Каждый запуск задачи записывается в журнал. Задание не запускается снова, пока не
 * закончился его прошлый запуск.
 */
public class Scheduler {

    private final Setup setup;
    /**
     * Ids of jobs whose thread is still working. It is a concurrent set because job threads remove
     * ids while the timer thread adds them.
     */
    private final Set<Integer> running = ConcurrentHashMap.newKeySet();
    /**
     * Null until start is called, which is why stop checks it.
     */
    private ScheduledExecutorService timer;

    public Scheduler( Setup setup ) {
        this.setup = setup;
    }

    public void start() {
        timer = Executors.newSingleThreadScheduledExecutor( runnable -> {
            Thread thread = new Thread( runnable, "scheduler" );
            // A daemon thread, so the timer alone does not keep the JVM running.
            thread.setDaemon( true );
            return thread;
        } );
        // Example: at 12:00:45.300 the remainder is 45 300 ms, so the delay is 14 700 ms and the
        // first run falls on 12:01:00. Later runs follow every 60 000 ms.
        long delay = 60000 - System.currentTimeMillis() % 60000;
        timer.scheduleAtFixedRate( () -> runDue( LocalDateTime.now() ), delay, 60000, TimeUnit.MILLISECONDS );
    }

    public void stop() {
        if( timer != null ) {
            // shutdownNow interrupts the timer thread; job threads that have already started keep
            // running.
            timer.shutdownNow();
        }
    }

    /**
     * Запускает задания, время которых приходится на минуту time; возвращает потоки запущенных
     * заданий.
     */
    public List<Thread> runDue( LocalDateTime time ) {
        List<Thread> started = new ArrayList<>();
        try( Connection con = setup.getDBConnection() ) {
            // Only ENABLED jobs are loaded; disabled steps inside them are filtered later in run.
            List<LightweightTaskData> tasks = new SchedulerTaskDao( con ).list( TaskStatus.ENABLED );
            // Reversed so that jobs with priority 3 are started before those with 2 and 1.
            tasks.sort( Comparator.comparingInt( LightweightTaskData::getPriority ).reversed() );
            for( LightweightTaskData task : tasks ) {
                // add returns false when the id is already present, so a job still running from an
                // earlier minute is not started again. isDue is checked first, so jobs that are
                // not due never touch the set.
                if( isDue( task, time ) && running.add( task.getId() ) ) {
                    Thread thread = new Thread( () -> run( task ), "task-" + task.getId() );
                    thread.setPriority( threadPriority( task.getPriority() ) );
                    thread.start();
                    started.add( thread );
                }
            }
        }
        catch( Exception e ) {
            // A database or query failure is printed and the rest of this minute is skipped.
            // Threads started before the failure are still returned.
            e.printStackTrace();
        }
        return started;
    }

    /**
     * Приходится ли время задания на минуту time: каждое поле времени совпадает со своей маской
     * (маска 0 - любое значение), а дата лежит в периоде задания.
     */
    static boolean isDue( LightweightTaskData task, LocalDateTime time ) {
        LocalDate date = time.toLocalDate();
        // A null period or an open bound puts no limit on the date.
        Date from = task.getPeriod() == null ? null : task.getPeriod().getDateFrom();
        Date to = task.getPeriod() == null ? null : task.getPeriod().getDateTo();
        // Example: at 09:30 on a Monday the minute bit is 30, the hour bit is 9 and the weekday
        // bit is 0, since Monday is 1. Day of month and month are shifted by one, so the 15th
        // tests bit 14.
        return matches( task.getMin(), time.getMinute() ) && matches( task.getHour(), time.getHour() )
               && matches( task.getDay(), time.getDayOfMonth() - 1 ) && matches( task.getDayOfWeek(), time.getDayOfWeek().getValue() - 1 )
               && matches( task.getMonth(), time.getMonthValue() - 1 )
               && (from == null || !date.isBefore( localDate( from ) )) && (to == null || !date.isAfter( localDate( to ) ));
    }

    private static boolean matches( long mask, int bit ) {
        // Minutes need bits up to 59, hence a long shift of 1L rather than an int shift of 1.
        return mask == 0 || (mask & (1L << bit)) != 0;
    }

    private static LocalDate localDate( Date date ) {
        // java.sql.Date rejects toInstant with UnsupportedOperationException, so it is converted
        // directly. Other Date values go through the system time zone.
        return date instanceof java.sql.Date ? ((java.sql.Date)date).toLocalDate()
               : date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
    }

    /**
     * Приоритет потока по приоритету задания: 1 - низкий, 2 - обычный, 3 - высокий.
     */
    private static int threadPriority( int priority ) {
        // Job priorities 1, 2 and 3 give thread priorities 4, 5 and 6. The clamp keeps any other
        // value within 1-10; for example, 20 gives 10.
        return Math.max( Thread.MIN_PRIORITY, Math.min( Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + priority - 2 ) );
    }

    private void run( LightweightTaskData task ) {
        try( Connection con = setup.getDBConnection() ) {
            SchedulerTaskDao dao = new SchedulerTaskDao( con );
            for( DependentTask item : task.getDependentTasks() ) {
                if( item.getTaskStatus() != TaskStatus.ENABLED ) {
                    continue;
                }
                // A step priority of 0 or less falls back to the job's priority.
                Thread.currentThread().setPriority( threadPriority( item.getPriority() > 0 ? item.getPriority() : task.getPriority() ) );
                long start = System.currentTimeMillis();
                Exception error = null;
                try {
                    // The step class must implement SchedulerTask and have a public no-argument
                    // constructor. Any exception while loading, creating or running it is caught
                    // as this step's error.
                    SchedulerTask instance = (SchedulerTask)DynamicCodeManager.loadClass( con, item.getClassName() ).getConstructor().newInstance();
                    instance.execute( new Preferences( item.getParams(), "\n" ), setup, con );
                }
                catch( Exception e ) {
                    error = e;
                }
                // Written before the error check, so a failed step is logged as well.
                dao.log( task.getId(), item.getTitle(), start, System.currentTimeMillis() );
                if( error != null ) {
                    System.err.println( "Задание " + task.getId() + ", задача " + item.getTitle() + ": ошибка, следующие задачи не выполняются" );
                    error.printStackTrace();
                    // Skips only the remaining steps of this job; other job threads are
                    // unaffected.
                    break;
                }
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            // Done in finally so the job can start again at its next due minute, even after an
            // error.
            running.remove( task.getId() );
        }
    }
}
