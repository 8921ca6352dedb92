package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Метки договоров (contract_label).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService" )
public class ContractLabelServiceImpl
    extends AbstractService
    implements ContractLabelService {

    @Override
    public List<IdTitle> getContractLabelTreeItemList( int contractId, boolean flag ) throws BGException {
        try {
            return ServerUtils.idTitleList( getConnection(), "SELECT id, title FROM contract_label ORDER BY title, id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
