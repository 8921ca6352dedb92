package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService" )
public class ContractStatusServiceImpl
    extends AbstractService
    implements ContractStatusService {

    @Override
    public List<Status> getStatusList( boolean all ) throws BGException {
        List<Status> result = new ArrayList<>();
        try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery( "SELECT id, title FROM contract_status_list ORDER BY id" ) ) {
            while( rs.next() ) {
                result.add( new Status( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e ) {
            logError( e );
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
        return result;
    }
}
