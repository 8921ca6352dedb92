package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleDao;
import ru.seltevo.common.Utils;

/**
 * Учёт запросов к серверу для прав пользователей: запрос, который покрывает действие из
 * описаний действий, попадает в идущие записи действий пользователя; остальные запросы
 * отмечаются как незарегистрированные. Действие ищется в описании модуля запроса, затем ядра.
 */
public class RequestRecorder {

    /**
     * Вызов метода operation веб-сервиса service в модуле moduleId (0 - ядро).
     */
    public static void recordService( Connection con, int userId, int moduleId, String service, String operation ) {
        // A service call carries no contract, so contract 0 is stored.
        record( con, userId, moduleId, service, operation, false, 0 );
    }

    /**
     * XML-действие: модуль и действие запроса, экземпляр модуля - mid, договор - cid.
     */
    public static void recordAction( Connection con, int userId, Request request ) {
        // A missing or non-numeric mid or cid becomes 0. mid 0 means the kernel.
        record( con, userId, Utils.parseInt( request.getAttribute( "mid" ), 0 ), request.getAttribute( "module" ),
                request.getAttribute( "action" ), true, Utils.parseInt( request.getAttribute( "cid" ), 0 ) );
    }

    private static void record( Connection con, int userId, int moduleId, String name, String operation, boolean xmlAction, int contractId ) {
        try {
            // moduleId 0, or a module not found, falls back to the kernel descriptions.
            BGModule module = moduleId > 0 ? new ModuleDao( con ).getModule( moduleId ) : null;
            String component = module != null ? module.getName() : ActionRegistry.KERNEL;
            RecordAction action = find( component, String.valueOf( moduleId ), name, operation );
            if( action != null ) {
                new RequestRecordLogDao( con ).addAction( userId, action );
                return;
            }
            UnregRequestRecord record = new UnregRequestRecord();
            record.setModuleId( String.valueOf( moduleId ) );
            // у XML-действия - модуль запроса: по нему строится маска действия
            record.setModuleName( xmlAction ? name : component );
            record.setService( xmlAction ? null : name );
            record.setOperation( xmlAction ? null : operation );
            record.setAction( xmlAction ? operation : null );
            record.setUserId( userId );
            record.setContractId( contractId );
            // Only requests that match no action reach here. A match goes only to the open
            // records.
            new UnregRequestDao( con ).register( record );
        }
        catch( SQLException | RuntimeException e ) {
            // учёт не должен мешать самому запросу
            e.printStackTrace();
        }
    }

    /**
     * Действие прав для запроса в модуле moduleId с компонентом component, затем в ядре, либо
     * null.
     */
    public static RecordAction find( String component, String moduleId, String name, String operation ) {
        ActionData data = ActionRegistry.find( component, name, operation );
        // The kernel is tried only when a module's own description lacks the action. For example,
        // if module "5" lacks "S/get" but the kernel has it, the action is recorded with module
        // "0".
        if( data == null && !ActionRegistry.KERNEL.equals( component ) ) {
            data = ActionRegistry.find( ActionRegistry.KERNEL, name, operation );
            moduleId = "0";
        }
        return data == null ? null : new RecordAction( moduleId, data.getServiceId(), data.getTitle(), name, operation );
    }
}
