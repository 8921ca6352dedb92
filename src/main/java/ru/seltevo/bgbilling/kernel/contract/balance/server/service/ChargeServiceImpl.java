/*
 * Web service endpoint for charge types. It creates a ChargeTypeDao on the service connection for
 * each call and passes the parameters through unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService")
public class ChargeServiceImpl extends AbstractService implements ChargeService {

    @Override
    public List<ChargeType> chargeTypeList( Integer flag, int parentId, boolean allLevels ) throws BGException {
        try {
            return new ChargeTypeDao( getConnection() ).list( flag, parentId, allLevels );
        }
        catch( SQLException e ) {
            // The SQLException is replaced by the exception that error() from AbstractService
            // builds, to match the BGException contract.
            throw error( e );
        }
    }
}
