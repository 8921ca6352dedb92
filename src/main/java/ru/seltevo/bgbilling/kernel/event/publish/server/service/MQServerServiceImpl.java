/*
 * Exposes MQ server maintenance as a web service. Every call builds a new MQServerDao on
 * getConnection() and passes the arguments straight through, and nothing is cached between calls.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.service;

import java.sql.SQLException;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService;
import ru.seltevo.bgbilling.kernel.event.publish.server.bean.MQServerDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * The endpoint contract is taken from MQServerService rather than from this class.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.event.publish.common.service.MQServerService")
public class MQServerServiceImpl extends AbstractService implements MQServerService {

    @Override
    public SearchResult<MQServer> searchMQServerList( Page page ) throws BGException {
        try {
            // A null page is handed on as is and yields every server.
            return new MQServerDao( getConnection() ).list( page );
        }
        catch( SQLException e ) {
            // Each SQLException is replaced by the exception that error(e) produces.
            throw error( e );
        }
    }

    @Override
    public void updateMQServer( MQServer mqServer ) throws BGException {
        try {
            // For a new server, update fills in its id on mqServer.
            new MQServerDao( getConnection() ).update( mqServer );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteMQServer( int id ) throws BGException {
        try {
            new MQServerDao( getConnection() ).delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
