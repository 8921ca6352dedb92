/*
 * Web-service endpoint for scheduler tasks. Each method builds a fresh SchedulerTaskDao on
 * getConnection(), makes one DAO call and turns any SQLException into the BGException that error()
 * builds. The class has no fields, so nothing is kept between calls. The two lookup methods check
 * their argument before touching the DAO: plugin module keys get an empty list, and a missing
 * class name gets "[]" without a query.
 */
package ru.seltevo.bgbilling.kernel.task.server.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.bgbilling.kernel.task.server.bean.SchedulerTaskDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService")
public class SchedulerServiceImpl extends AbstractService implements SchedulerService {

    @Override
    public List<LightweightTaskData> getSchedulerTasks( TaskStatus status ) throws BGException {
        try {
            // The DAO lives only for this call, so listing, updating and deleting each work on the
            // connection of their own request.
            return new SchedulerTaskDao( getConnection() ).list( status );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public int updateTask( LightweightTaskData task ) throws BGException {
        try {
            return new SchedulerTaskDao( getConnection() ).update( task );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteTask( int id ) throws BGException {
        try {
            new SchedulerTaskDao( getConnection() ).delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public SearchResult<SchedulerTaskLog> getTaskLog( int taskId, Period period, Page page ) throws BGException {
        try {
            return new SchedulerTaskDao( getConnection() ).logList( taskId, period, page );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<KeyValue> getModuleList() throws BGException {
        try {
            return new SchedulerTaskDao( getConnection() ).moduleList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    /**
     * Задачи плагинов сервер не знает: для них список пуст.
     */
    @Override
    public List<KeyValue> getAvailableSchedulerTasks( String moduleKey ) throws BGException {
        // A null key and keys starting with "p" (plugin modules, as the Javadoc says) both return
        // a new empty mutable list without a database query.
        if( moduleKey == null || moduleKey.startsWith( "p" ) ) {
            return new ArrayList<>();
        }
        try {
            // Only non-plugin keys reach this point. -1 is the fallback given to Utils.parseInt,
            // and the DAO decides what it returns for that id.
            return new SchedulerTaskDao( getConnection() ).taskClassList( Utils.parseInt( moduleKey, -1 ) );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String getTaskParameters( String className ) throws BGException {
        if( className == null ) {
            // A null class name and blank stored parameters both give "[]", so callers never get
            // null or an empty string from this method.
            return "[]";
        }
        try {
            String parameters = new SchedulerTaskDao( getConnection() ).taskParameters( className );
            return Utils.isBlankString( parameters ) ? "[]" : parameters;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
