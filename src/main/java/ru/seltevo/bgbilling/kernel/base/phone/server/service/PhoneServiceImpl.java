/*
 * Exports a cost map of this module instance as text, one "code;cost;title" line per price, in the
 * text order of code that CostMapDao.itemList returns.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import java.sql.SQLException;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService")
public class PhoneServiceImpl extends AbstractService implements PhoneService {

    @Override
    public String exportCostMap( int costMapId, String code ) throws BGException {
        StringBuilder result = new StringBuilder();
        try {
            // moduleId, inherited from AbstractService, selects the cost_map_item_<mid> table; a
            // null code exports the whole map.
            for( CostMapDao.Item item : new CostMapDao( getConnection(), moduleId ).itemList( costMapId, code ) ) {
                result.append( item.code() ).append( ';' ).append( Utils.formatCost( item.cost() ) ).append( ';' )
                    .append( item.title() ).append( '\n' );
            }
        }
        catch( SQLException e ) {
            // Any SQL failure ends the call with an exception, so no partial export is returned.
            throw error( e );
        }
        return result.toString();
    }
}
