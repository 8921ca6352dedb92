package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Статусы договоров (contract_status_list).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService" )
public class ContractStatusServiceImpl
    extends AbstractService
    implements ContractStatusService {

    @Override
    public List<Status> getStatusList( boolean flag ) throws BGException {
        try {
            return ServerUtils.idTitleList( getConnection(), Status::new, "SELECT id, title FROM contract_status_list ORDER BY id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
