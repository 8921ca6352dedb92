/*
 * Exposes contract parameter lookups as a web service. Each of the three database-backed methods
 * opens a ContractParameterDao on the service's connection, returns its result and turns any
 * SQLException into a BGException through error. The phone-format method reads only the server
 * setup.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;
import ru.seltevo.bgbilling.server.util.Setup;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService" )
public class ContractParameterServiceImpl
    extends AbstractService
    implements ContractParameterService {

    @Override
    public List<ContractParameterListItem> contractParameterListItemList( int parameterId ) throws BGException {
        try {
            // A new DAO is built on getConnection() for every request, so this class keeps no
            // state between calls.
            return new ContractParameterDao( getConnection() ).listItems( parameterId );
        }
        catch( SQLException e ) {
            // error(e) supplies the exception that is thrown, so callers only ever see
            // BGException, as the throws clause declares.
            throw error( e );
        }
    }

    @Override
    public List<ContractParameterMultiListItem> contractParameterMultiListItemList( int parameterId ) throws BGException {
        try {
            return new ContractParameterDao( getConnection() ).multiListItems( parameterId );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String paramPhoneFormats() {
        // When the setup has no "param.phone.formats" key, the default string is returned, which
        // holds two patterns separated by a semicolon. Nothing here can throw a checked exception,
        // so no BGException is declared.
        return Setup.getSetup().get( "param.phone.formats", "+7 (###) ###-##-##;8 (###) ###-##-##" );
    }

    @Override
    public List<ContractParameter> contractParameterGroupAttrList() throws BGException {
        try {
            // Calls the same list method that ContractServiceImpl.contractParameterList uses,
            // passing 0 where that method passes a contract id.
            return new ContractParameterDao( getConnection() ).list( 0 );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
