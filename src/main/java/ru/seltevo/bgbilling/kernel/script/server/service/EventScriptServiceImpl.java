/*
 * Web-service endpoint for event scripts and their links to event types. Each call opens a new
 * EventScriptDao on the service's getConnection() and delegates to it. A SQLException is converted
 * by AbstractService.error into the exception thrown to the client. Only updateScript checks its
 * input itself. The last two methods report EventScript as the interface and Object as the
 * superclass for script classes.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.server.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventScriptDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService")
public class EventScriptServiceImpl extends AbstractService implements EventScriptService {

    @Override
    public List<IdTitle> getScriptList() throws BGException {
        try {
            return new EventScriptDao( getConnection() ).scriptList();
        }
        catch( SQLException e ) {
            // This same catch appears in every DAO call below: the database failure goes out as
            // whatever error(e) builds.
            throw error( e );
        }
    }

    @Override
    public int updateScript( int id, String title ) throws BGException {
        // A blank title is rejected before any database work is done. Otherwise the title is
        // trimmed before saving, so "  Daily  " is stored as "Daily". The DAO's int result is
        // returned unchanged.
        if( Utils.isBlankString( title ) ) {
            throw new BGException( "Не указано название скрипта" );
        }
        try {
            return new EventScriptDao( getConnection() ).updateScript( id, title.trim() );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteScript( int id ) throws BGException {
        try {
            new EventScriptDao( getConnection() ).deleteScript( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<EventType> getEventTypeList( int contractEvents, boolean withModules ) throws BGException {
        try {
            // contractEvents is an int flag, and only the value 1 counts as true. For example, 0
            // and 2 are both passed to the DAO as false.
            return new EventScriptDao( getConnection() ).eventTypeList( contractEvents == 1, withModules );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<EventScriptLink> getEventScriptLinkList( int scriptId ) throws BGException {
        try {
            return new EventScriptDao( getConnection() ).linkList( scriptId );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void updateEventScriptLink( EventScriptLink link ) throws BGException {
        try {
            new EventScriptDao( getConnection() ).updateLink( link );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteEventScriptLink( int id ) throws BGException {
        try {
            new EventScriptDao( getConnection() ).deleteLink( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String getInterfaceName() {
        // Gives the fully qualified name of EventScript, the type that this service names as its
        // script interface.
        return EventScript.class.getName();
    }

    /** Класс обработчика может наследовать любой класс. */
    @Override
    public String getSuperclassName() {
        return Object.class.getName();
    }
}
