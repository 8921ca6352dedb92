/*
 * Returns the usage history of one IP resource as a table. Each use becomes a row with its
 * contract id, contract title and comment, period, and address range. resource_id is required,
 * while item_id, ip1 and ip2 default to 0 and are passed unchanged to getResourceUse.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.common.TimeUtils;

public class ActionIPResourceUseHistory extends ActionBase {

    public ActionIPResourceUseHistory() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        int resourceId = getIntParameter( "resource_id", 0 );
        int itemId = getIntParameter( "item_id", 0 );
        long ip1 = getLongParameter( "ip1", 0 );
        long ip2 = getLongParameter( "ip2", 0 );

        // Only the resource id and the module id are checked here. Zero values for itemId, ip1 and
        // ip2 go to the manager as they are.
        if( mid > 0 && resourceId > 0 ) {

            Element table = createElement( rootNode, "table" );
            Element data = createElement( table, "data" );

            List<IPResourceRangeUse> resourceUseList = new IPNResourceManager( con, mid ).getResourceUse( resourceId, itemId, ip1, ip2 );
            for( IPResourceRangeUse ruse : resourceUseList ) {
                Element row = createElement( data, "row" );
                row.setAttribute( "cid", String.valueOf( ruse.getContractId() ) );
                row.setAttribute( "contract", ruse.getContractTitle() );
                row.setAttribute( "contract_comment", ruse.getContractComment() );
                row.setAttribute( "period", TimeUtils.formatPeriod( ruse.getDateFrom(), ruse.getDateTo() ) );
                // Both ends of the range are written as dotted addresses joined by "-", in the
                // same form as the period-change error message.
                row.setAttribute( "ip_range", IPUtils.convertLongIpToString( ruse.getIp1() ) + "-" + IPUtils.convertLongIpToString( ruse.getIp2() ) );
            }
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
