/*
 * Publishes the contract script operations as a web service. Each call creates a ContractScriptDao
 * on the connection from AbstractService and passes the arguments through unchanged. Any
 * SQLException is rethrown as the exception built by AbstractService.error.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptDao;

/**
 * endpointInterface binds the published operations to those declared in ContractScriptService.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService" )
public class ContractScriptServiceImpl
    extends AbstractService
    implements ContractScriptService {

    @Override
    public List<ContractScript> contractScriptList( int contractId ) throws BGException {
        try {
            return new ContractScriptDao( getConnection() ).list( contractId );
        }
        catch( SQLException e ) {
            // Converts the database failure into the BGException the interface declares.
            throw error( e );
        }
    }

    @Override
    public void contractScriptUpdate( ContractScript script ) throws BGException {
        try {
            new ContractScriptDao( getConnection() ).update( script );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void contractScriptDelete( int id ) throws BGException {
        try {
            new ContractScriptDao( getConnection() ).delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
