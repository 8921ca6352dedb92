/*
 * Publishes the MQ rule operations as a web service. Each call opens a fresh MQEventDao on the
 * connection from getConnection and forwards to it, so the service itself holds no state between
 * calls.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.service;

import java.sql.SQLException;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQEventDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * endpointInterface ties the published contract to MQEventService, so the operations come from the
 * interface.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.event.publish.common.service.MQEventService")
public class MQEventServiceImpl extends AbstractService implements MQEventService {

    @Override
    public SearchResult<MQEvent> searchMQEventList( Page page ) throws BGException {
        try {
            return new MQEventDao( getConnection() ).list( page );
        }
        catch( SQLException e ) {
            // error(e) supplies the exception; the throw ends the method with it in place of the
            // SQLException.
            throw error( e );
        }
    }

    @Override
    public void updateMQEvent( MQEvent mqEvent ) throws BGException {
        try {
            // For a new rule with id 0, the DAO sets the generated id on mqEvent.
            new MQEventDao( getConnection() ).update( mqEvent );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteMQEvent( int id ) throws BGException {
        try {
            new MQEventDao( getConnection() ).delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
