/*
 * Exposes role-related operations as a web service: action expressions, action groups, request
 * recording, permission kits and unregistered requests. Each operation builds a DAO over the
 * connection that AbstractService received in init, and all DAOs in one call share that
 * connection. Every database call runs through db, which turns an SQLException into the
 * BGException from error. The client gets the message and the stack trace is logged. Only
 * actionDataRoot and the registry reload work with ActionRegistry without going through db.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionExpressionDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionGroupDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionRegistry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RequestRecordLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RequestRecorder;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UnregRequestDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService")
public class RoleServiceImpl extends AbstractService implements RoleService {

    /** Работа с БД, которая может бросить SQLException. */
    private interface SqlCall<T> {
        /**
         * Lets a lambda throw SQLException, which the standard functional interfaces do not allow.
         * Operations that return nothing return null to fit this signature.
         */
        T call() throws SQLException;
    }

    private <T> T db( SqlCall<T> call ) throws BGException {
        try {
            // The lambda's value passes through unchanged. The checked SQLException never leaves
            // the service, because it is replaced by the BGException that error builds.
            return call.call();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public ActionData actionDataRoot( String componentId ) throws BGException {
        // The answer comes straight from ActionRegistry, so this call makes no database access.
        return ActionRegistry.root( componentId );
    }

    @Override
    public List<ActionExpressionData> actionExpressionDataList( String componentId, List<Integer> serviceIds ) throws BGException {
        // The component id and service id filter go to the DAO as they are.
        return db( () -> new ActionExpressionDao( getConnection() ).list( componentId, serviceIds ) );
    }

    @Override
    public ActionExpressionData actionExpressionDataGet( int id ) throws BGException {
        return db( () -> new ActionExpressionDao( getConnection() ).get( id ) );
    }

    @Override
    public int actionExpressionDataUpdate( ActionExpressionData data ) throws BGException {
        return db( () -> new ActionExpressionDao( getConnection() ).update( data ) );
    }

    @Override
    public void actionExpressionDataDelete( int id ) throws BGException {
        // The null is only there to satisfy SqlCall; db's result is discarded.
        db( () -> {
            new ActionExpressionDao( getConnection() ).delete( id );
            return null;
        } );
    }

    @Override
    public List<BGSActionGroup> getBGSActionGroups() throws BGException {
        return db( () -> new ActionGroupDao( getConnection() ).list() );
    }

    @Override
    public int updateBGSActionGroup( BGSActionGroup group ) throws BGException {
        return db( () -> new ActionGroupDao( getConnection() ).update( group ) );
    }

    @Override
    public void deleteBGSActionGroup( BGSActionGroup group ) throws BGException {
        db( () -> {
            new ActionGroupDao( getConnection() ).delete( group.getId() );
            return null;
        } );
    }

    @Override
    public SearchResult<RequestRecordLog> searchRequestRecordLogList() throws BGException {
        SearchResult<RequestRecordLog> result = new SearchResult<>();
        // The DAO's list is taken whole; no paging is applied.
        result.setList( db( () -> new RequestRecordLogDao( getConnection() ).list() ) );
        // The record count comes from the returned list, so five log entries give a page with
        // recordCount 5, and no entries give 0.
        result.getPage().setRecordCount( result.getList().size() );
        return result;
    }

    @Override
    public void startRecordingActions( int userId, String title ) throws BGException {
        db( () -> {
            new RequestRecordLogDao( getConnection() ).start( userId, title );
            return null;
        } );
    }

    @Override
    public void stopRecordingActions( int userId ) throws BGException {
        db( () -> {
            new RequestRecordLogDao( getConnection() ).stop( userId );
            return null;
        } );
    }

    @Override
    public void updateRequestLog( RequestRecordLog log ) throws BGException {
        db( () -> {
            new RequestRecordLogDao( getConnection() ).updateActions( log );
            return null;
        } );
    }

    @Override
    public void deleteRequestRecordLog( RequestRecordLog log ) throws BGException {
        db( () -> {
            new RequestRecordLogDao( getConnection() ).delete( log.getId() );
            return null;
        } );
    }

    @Override
    public List<PermissionKitItem> getPermissionKitItems() throws BGException {
        return db( () -> new PermissionKitDao( getConnection() ).items() );
    }

    @Override
    public PermissionKit getByKitId( int kitId ) throws BGException {
        return db( () -> new PermissionKitDao( getConnection() ).get( kitId ) );
    }

    @Override
    public int updatePermissionKit( PermissionKit kit ) throws BGException {
        return db( () -> new PermissionKitDao( getConnection() ).update( kit ) );
    }

    @Override
    public int checkRoleContainsKit( int kitId ) throws BGException {
        return db( () -> new PermissionKitDao( getConnection() ).roleCount( kitId ) );
    }

    @Override
    public void deletePermissionKit( int kitId ) throws BGException {
        db( () -> {
            new PermissionKitDao( getConnection() ).delete( kitId );
            return null;
        } );
    }

    @Override
    public SearchResult<UnregRequestRecord> searchUnregRequestRecordList( Page page ) throws BGException {
        // The client's page goes straight to the DAO, which builds the whole SearchResult.
        return db( () -> new UnregRequestDao( getConnection() ).search( page ) );
    }

    @Override
    public void clearUnregRequestRecordList( List<String> keys ) throws BGException {
        db( () -> {
            new UnregRequestDao( getConnection() ).clear( keys );
            return null;
        } );
    }

    @Override
    public void recheckUnregRequestRecordList() throws BGException {
        // The registry is reloaded before any record is checked, so the checks below run after the
        // reload.
        ActionRegistry.reload();
        db( () -> {
            UnregRequestDao dao = new UnregRequestDao( getConnection() );
            // Collects keys only for records that now resolve; records that do not stay listed.
            List<String> covered = new ArrayList<>();
            for( UnregRequestRecord record : dao.search( null ).getList() ) {
                // A module id of "0" means the kernel. Any other id is looked up through
                // ModuleDao, and if that yields no module the record also falls back to the kernel
                // component.
                BGModule module = "0".equals( record.getModuleId() ) ? null
                                  : new ModuleDao( getConnection() ).getModule( Utils.parseInt( record.getModuleId(), 0 ) );
                String component = module != null ? module.getName() : ActionRegistry.KERNEL;
                // A record that has a service is matched by service and operation, and its module
                // name and action are ignored. A record without a service is matched by module
                // name and action.
                boolean service = record.getService() != null;
                if( RequestRecorder.find( component, record.getModuleId(), service ? record.getService() : record.getModuleName(),
                                          service ? record.getOperation() : record.getAction() ) != null ) {
                    covered.add( UnregRequestDao.key( record ) );
                }
            }
            // Skips the clear call when no record matched.
            if( !covered.isEmpty() ) {
                dao.clear( covered );
            }
            return null;
        } );
    }
}
