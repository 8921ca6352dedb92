/*
 * Reads and writes scheduler data through JDBC on a connection the caller supplies. The data
 * covers jobs in scheduled_task, their ordered steps in scheduled_task_item, run records in
 * scheduled_task_log, and modules and known task classes. list assembles jobs from two queries,
 * and update writes the job row and then replaces all its step rows. delete removes the steps
 * before the job, and logList counts and pages the log with one shared filter. No method here
 * commits, so transaction handling rests with the connection and the caller.
 */
package ru.seltevo.bgbilling.kernel.task.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Задания планировщика (scheduled_task), их задачи (scheduled_task_item), журнал запусков
 * (scheduled_task_log) и задачи, известные серверу (scheduler_task_class).
 */
public class SchedulerTaskDao {

    /**
     * Not closed here; Scheduler opens it in try-with-resources and closes it there.
     */
    private final Connection con;

    public SchedulerTaskDao( Connection con ) {
        this.con = con;
    }

    /**
     * Задания с задачами; status null - в любом состоянии. Название задания - названия его задач.
     */
    public List<LightweightTaskData> list( TaskStatus status ) throws SQLException {
        // LinkedHashMap keeps the id order of the first query and lets the second query find each
        // job by id.
        Map<Integer, LightweightTaskData> tasks = new LinkedHashMap<>();
        // With the same value bound in both places, "status=? OR ? IS NULL" makes a null status
        // match every row.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, comment, status, priority, date1, date2, min, hour, day, dow, month"
                                                          + " FROM scheduled_task WHERE status=? OR ? IS NULL ORDER BY id" ) ) {
            ps.setString( 1, status == null ? null : status.name() );
            ps.setString( 2, status == null ? null : status.name() );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    // The title starts empty and is rebuilt from the steps at the end.
                    LightweightTaskData task = new LightweightTaskData( rs.getInt( 1 ), "" );
                    task.setComment( rs.getString( 2 ) );
                    // TaskStatus.valueOf throws IllegalArgumentException for a stored value that
                    // is not an enum name, and that fails the whole list.
                    task.setTaskStatus( TaskStatus.valueOf( rs.getString( 3 ) ) );
                    task.setPriority( rs.getInt( 4 ) );
                    task.setPeriod( new Period( rs.getDate( 5 ), rs.getDate( 6 ) ) );
                    task.setMin( rs.getLong( 7 ) );
                    task.setHour( rs.getInt( 8 ) );
                    task.setDay( rs.getInt( 9 ) );
                    task.setDayOfWeek( rs.getInt( 10 ) );
                    task.setMonth( rs.getInt( 11 ) );
                    task.setModuleId( -2 );
                    tasks.put( task.getId(), task );
                }
            }
        }
        // Step rows of all jobs are read, ordered by pos within each job. Rows belonging to jobs
        // excluded by the status filter are skipped below.
        try( PreparedStatement ps = con.prepareStatement( "SELECT task_id, module_id, plugin, class, title, params, priority, status, comment"
                                                          + " FROM scheduled_task_item ORDER BY task_id, pos" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                LightweightTaskData task = tasks.get( rs.getInt( 1 ) );
                if( task != null ) {
                    task.getDependentTasks().add( new DependentTask().setModuleId( rs.getInt( 2 ) ).setPlugin( rs.getBoolean( 3 ) )
                        .setClassName( rs.getString( 4 ) ).setTitle( rs.getString( 5 ) ).setParams( rs.getString( 6 ) )
                        .setPriority( rs.getInt( 7 ) ).setTaskStatus( TaskStatus.valueOf( rs.getString( 8 ) ) ).setComment( rs.getString( 9 ) ) );
                }
            }
        }
        for( LightweightTaskData task : tasks.values() ) {
            // Example: steps "Backup" and "Cleanup" give the title "Backup, Cleanup"; a job with
            // no steps gets "".
            task.setTitle( task.getDependentTasks().stream().map( DependentTask::getTitle ).collect( Collectors.joining( ", " ) ) );
        }
        return new ArrayList<>( tasks.values() );
    }

    /**
     * Добавляет задание с кодом 0 или изменяет существующее; список задач заменяется. Возвращает
     * код задания.
     */
    public int update( LightweightTaskData task ) throws SQLException {
        int id = task.getId();
        // An id of 0 or below inserts a new job; a positive id updates that row.
        String query = id <= 0 ? "INSERT INTO scheduled_task (comment, status, priority, date1, date2, min, hour, day, dow, month)"
                                 + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                       : "UPDATE scheduled_task SET comment=?, status=?, priority=?, date1=?, date2=?, min=?, hour=?, day=?, dow=?, month=?"
                         + " WHERE id=?";
        // Generated keys are requested for both statements but are read only after an insert.
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) ) {
            // A null period, comment or status is stored as an open period, "" and ENABLED
            // respectively.
            Period period = task.getPeriod() == null ? new Period() : task.getPeriod();
            ps.setString( 1, task.getComment() == null ? "" : task.getComment() );
            ps.setString( 2, (task.getTaskStatus() == null ? TaskStatus.ENABLED : task.getTaskStatus()).name() );
            ps.setInt( 3, task.getPriority() );
            // Builds a java.sql.Date from the millisecond value of the java.util.Date.
            ps.setDate( 4, period.getDateFrom() == null ? null : new Date( period.getDateFrom().getTime() ) );
            ps.setDate( 5, period.getDateTo() == null ? null : new Date( period.getDateTo().getTime() ) );
            ps.setLong( 6, task.getMin() );
            ps.setInt( 7, task.getHour() );
            ps.setInt( 8, task.getDay() );
            ps.setInt( 9, task.getDayOfWeek() );
            ps.setInt( 10, task.getMonth() );
            // Parameter 11 exists only in the UPDATE text.
            if( id > 0 ) {
                ps.setInt( 11, id );
            }
            ps.executeUpdate();
            if( id <= 0 ) {
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    rs.next();
                    id = rs.getInt( 1 );
                }
            }
        }
        // Steps are replaced: all old rows for the id are deleted, then the current list is
        // inserted. For a new id the delete finds nothing.
        deleteItems( id );
        int pos = 0;
        // A null step list is treated as empty, leaving the job with no steps.
        for( DependentTask item : task.getDependentTasks() == null ? List.<DependentTask>of() : task.getDependentTasks() ) {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO scheduled_task_item (task_id, pos, module_id, plugin, class, title,"
                                                              + " params, priority, status, comment) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ) ) {
                ps.setInt( 1, id );
                // pos counts 0, 1, 2 in list order, which is the order list reads them back.
                ps.setInt( 2, pos++ );
                ps.setInt( 3, item.getModuleId() );
                ps.setBoolean( 4, item.isPlugin() );
                ps.setString( 5, item.getClassName() );
                ps.setString( 6, item.getTitle() == null ? "" : item.getTitle() );
                ps.setString( 7, item.getParams() == null ? "" : item.getParams() );
                ps.setInt( 8, item.getPriority() );
                ps.setString( 9, (item.getTaskStatus() == null ? TaskStatus.ENABLED : item.getTaskStatus()).name() );
                ps.setString( 10, item.getComment() == null ? "" : item.getComment() );
                ps.executeUpdate();
            }
        }
        return id;
    }

    public void delete( int id ) throws SQLException {
        // Step rows are removed first, so no step row is left pointing at a deleted job.
        deleteItems( id );
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM scheduled_task WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    private void deleteItems( int taskId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM scheduled_task_item WHERE task_id=?" ) ) {
            ps.setInt( 1, taskId );
            ps.executeUpdate();
        }
    }

    /**
     * Записывает запуск задачи taskTitle задания taskId.
     */
    public void log( int taskId, String taskTitle, long startTime, long finishTime ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO scheduled_task_log (task_id, task_title, start_time, finish_time)"
                                                          + " VALUES (?, ?, ?, ?)" ) ) {
            ps.setInt( 1, taskId );
            // A null title is stored as "".
            ps.setString( 2, taskTitle == null ? "" : taskTitle );
            ps.setTimestamp( 3, new Timestamp( startTime ) );
            ps.setTimestamp( 4, new Timestamp( finishTime ) );
            ps.executeUpdate();
        }
    }

    /**
     * Запуски задания taskId (-1 - всех), начатые в период period (открытая граница - без
     * ограничения), по времени начала; страница page (null или размер 0 - все).
     */
    public SearchResult<SchedulerTaskLog> logList( int taskId, Period period, Page page ) throws SQLException {
        SearchResult<SchedulerTaskLog> result = new SearchResult<>( page, null );
        Page resultPage = result.getPage();
        Timestamp from = period == null || period.getDateFrom() == null ? null : new Timestamp( period.getDateFrom().getTime() );
        // конец периода - день целиком
        Timestamp to = period == null || period.getDateTo() == null ? null : new Timestamp( period.getDateTo().getTime() + 24 * 3600 * 1000L );
        // Each condition pairs a value with a "no filter" test: a taskId of -1 or a null bound
        // disables that condition.
        String where = " FROM scheduled_task_log WHERE (task_id=? OR ?=-1) AND (start_time>=? OR ? IS NULL) AND (start_time<? OR ? IS NULL)";
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*)" + where ) ) {
            // Both queries bind the same six filter parameters, so the count matches the rows
            // being paged.
            setLogFilter( ps, taskId, from, to );
            try( ResultSet rs = ps.executeQuery() ) {
                rs.next();
                // The total count is set before paging, so it covers all matching rows, not just
                // one page.
                resultPage.setRecordCount( rs.getInt( 1 ) );
            }
        }
        String query = "SELECT task_id, task_title, start_time, finish_time" + where + " ORDER BY start_time, id";
        // A page size of 0 or below adds no LIMIT, and all rows are returned.
        if( resultPage.getPageSize() > 0 ) {
            query += " LIMIT ?, ?";
        }
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            setLogFilter( ps, taskId, from, to );
            if( resultPage.getPageSize() > 0 ) {
                // The offset assumes a page index counted from 1: page 3 of size 20 skips 40 rows.
                // The two LIMIT parameters follow the six filter parameters as numbers 7 and 8.
                ps.setInt( 7, (resultPage.getPageIndex() - 1) * resultPage.getPageSize() );
                ps.setInt( 8, resultPage.getPageSize() );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    SchedulerTaskLog log = new SchedulerTaskLog();
                    log.setTaskId( rs.getInt( 1 ) );
                    log.setTaskTitle( rs.getString( 2 ) );
                    log.setStartTime( rs.getTimestamp( 3 ).getTime() );
                    log.setFinishTime( rs.getTimestamp( 4 ).getTime() );
                    result.getList().add( log );
                }
            }
        }
        return result;
    }

    /**
     * Parameters are bound in pairs because each condition in the WHERE text uses its value twice.
     */
    private static void setLogFilter( PreparedStatement ps, int taskId, Timestamp from, Timestamp to ) throws SQLException {
        ps.setInt( 1, taskId );
        ps.setInt( 2, taskId );
        ps.setTimestamp( 3, from );
        ps.setTimestamp( 4, from );
        ps.setTimestamp( 5, to );
        ps.setTimestamp( 6, to );
    }

    /**
     * Ядро и экземпляры модулей: ключ - код, значение - название.
     */
    public List<KeyValue> moduleList() throws SQLException {
        List<KeyValue> result = new ArrayList<>();
        // The kernel entry "0" comes first, ahead of the module rows. The client inserts its
        // separator before the first key that is not "0".
        result.add( new KeyValue( "0", "Ядро" ) );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM module ORDER BY id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( new KeyValue( rs.getString( 1 ), rs.getString( 2 ) ) );
            }
        }
        return result;
    }

    /**
     * Задачи модуля moduleId: ключ - класс, значение - название.
     */
    public List<KeyValue> taskClassList( int moduleId ) throws SQLException {
        List<KeyValue> result = new ArrayList<>();
        // Ordered by title so the client's list of tasks is alphabetical.
        try( PreparedStatement ps = con.prepareStatement( "SELECT class, title FROM scheduler_task_class WHERE module_id=? ORDER BY title" ) ) {
            ps.setInt( 1, moduleId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( new KeyValue( rs.getString( 1 ), rs.getString( 2 ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Описание параметров задачи className (JSON-массив), либо null, если задача неизвестна.
     */
    public String taskParameters( String className ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT parameters FROM scheduler_task_class WHERE class=?" ) ) {
            ps.setString( 1, className );
            try( ResultSet rs = ps.executeQuery() ) {
                // Returns null when no class row matches; the service contract reads that as an
                // empty array.
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
    }
}
