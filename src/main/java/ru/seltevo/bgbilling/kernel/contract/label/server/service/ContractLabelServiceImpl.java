/*
 * A web service endpoint for label lookups: each call opens a DAO on the inherited connection and
 * returns its tree or flat list unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService")
public class ContractLabelServiceImpl extends AbstractService implements ContractLabelService {

    @Override
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean flat ) throws BGException {
        try {
            return new ContractLabelDao( getConnection() ).tree( parentId, flat );
        }
        catch( SQLException e ) {
            // SQL failures go through the inherited error helper, and whatever it returns is
            // thrown, so that helper decides what the caller sees.
            throw error( e );
        }
    }
}
