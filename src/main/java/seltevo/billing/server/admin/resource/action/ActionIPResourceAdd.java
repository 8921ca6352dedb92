/*
 * Adds an IP range to a category from a given date. The range is given either as a net plus a
 * prefix length, or as two numeric bounds. checkResource is called on the range before
 * addResources stores it, and both use the same range and date.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionIPResourceAdd extends ActionBase {

    public ActionIPResourceAdd() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        int categoryId = getIntParameter( "category_id", 0 );
        Calendar date = TimeUtils.convertDateToCalendar( getDateParameter( "date" ) );
        if( mid > 0 && categoryId >= 0 && date != null ) {
            String fromNumber = getParameter( "range1" );
            String toNumber = getParameter( "range2" );
            String net = getParameter( "net" );
            String mask = getParameter( "mask" );
            // Here mask mode depends on "net", whereas the free-list action uses "mask". A missing
            // mask parses as prefix length 0.
            boolean maskMode = net != null;
            long ip1;
            long ip2;
            if( maskMode ) {
                long netLong = Utils.parseLong( net, 0 );
                if( netLong <= 0 ) {
                    throw new BGIllegalArgumentException();
                }

                IPUtils.Netv4 rangeToAdd = IPUtils.getNet( netLong, (short) Utils.parseInt( mask, 0 ) );
                // The stored range is widened by one address on each side of hostMin..hostMax, so
                // it also covers the addresses just outside the usable hosts.
                ip1 = rangeToAdd.hostMin - 1;
                ip2 = rangeToAdd.hostMax + 1;
            }
            else {
                ip1 = Utils.parseLong( fromNumber, 0 );
                ip2 = Utils.parseLong( toNumber, 0 );
            }
            // Bounds that are missing, unparseable, zero or reversed are rejected. For example,
            // range1=200 with range2=100 fails here.
            if( ip1 <= 0 || ip2 <= 0 || ip2 < ip1 ) {
                throw new BGIllegalArgumentException();
            }
            if( ip2 < ip1 ) {
                throw new BGIllegalArgumentException();
            }
            else {
                IPNResourceManager rm = new IPNResourceManager( con, mid );
                rm.checkResource( ip1, ip2, date );
                rm.addResources( categoryId, date, ip1, ip2 );
            }
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
