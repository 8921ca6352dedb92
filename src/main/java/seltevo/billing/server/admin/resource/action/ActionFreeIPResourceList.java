/*
 * Lists the free IP address space of one category on a date, so that a range or subnet can be
 * picked from it. After the parameters are checked, the free ranges come from IPNResourceManager
 * and each one is written as items under a "list" element. Mask mode is on when a mask parameter
 * is sent, and each free range is then cut into subnets of that prefix length by subnet().
 * Otherwise each free range is listed whole, or cut down to its first rangeSize addresses. Ranges
 * shorter than rangeSize are skipped.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;

import java.util.Calendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionFreeIPResourceList extends ActionBase {

    public ActionFreeIPResourceList() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        Calendar date = TimeUtils.convertDateToCalendar( getDateParameter( "date" ) );
        int categoryId = getIntParameter( "category_id", 0 );
        // Category 0 passes this check, because the check is ">= 0" and 0 is also the default. A
        // missing or unparseable date makes date null and fails the request.
        if( mid > 0 && date != null && categoryId >= 0 ) {
            String fromNumber = getParameter( "range1" );
            String toNumber = getParameter( "range2" );
            String net = getParameter( "net" );
            String mask = getParameter( "mask" );
            // Mask mode depends only on whether "mask" is present. The "net" value is read but
            // does not turn mask mode on.
            boolean maskMode = mask != null;

            long ip1;
            long ip2;
            // In mask mode ip1 and ip2 hold the net and the prefix length, not the two ends of a
            // range. A value that does not parse becomes 0.
            if( maskMode ) {
                ip1 = Utils.parseLong( net, 0 );
                ip2 = Utils.parseLong( mask, 0 );
            }
            else {
                ip1 = Utils.parseLong( fromNumber, 0 );
                ip2 = Utils.parseLong( toNumber, 0 );
            }

            String rangeSizeString = getParameter( "rangeSize" );
            // The same "rangeSize" parameter is read twice: once as a raw string to see if it is
            // present, and once as a number that defaults to 0.
            int rangeSize = getIntParameter( "rangeSize", 0 );

            if( rangeSizeString != null || (maskMode && ip1 <= 0) ) {
            }
            else {
                throw new RuntimeException( "TODO?" );
            }

            IPNResourceManager rm = new IPNResourceManager( con, mid );

            Iterable<IPResourceRange> ranges = rm.getFreeResourceIterator( categoryId, date );

            Element xlist = createElement( rootNode, "list" );

            if( maskMode ) {
                // A missing or non-positive prefix length falls back to 32, so each subnet is a
                // single address.
                if( ip2 <= 0 ) {
                    ip2 = 32;
                }

                for( IPResourceRange range : ranges ) {
                    long adress1 = range.getIp1();
                    long adress2 = range.getIp2();
                    // The per-range subnet cap comes from the module setting
                    // "ip.resource.subnet.free.max". If the setting is absent, the cap is
                    // Integer.MAX_VALUE, and the loop then stops only when no further subnet fits.
                    subnet( adress1, adress2, (short) ip2, xlist, moduleSetup.getInt( "ip.resource.subnet.free.max", Integer.MAX_VALUE ) );
                }
            }
            else {
                for( IPResourceRange range : ranges ) {
                    long adress1 = range.getIp1();
                    long adress2 = range.getIp2();
                    // This is the range length including both ends. For example, 10..12 holds 3
                    // addresses, so with rangeSize 4 the range is skipped. With rangeSize 0 no
                    // range is skipped.
                    if( adress2 - adress1 + 1 < rangeSize ) {
                        continue;
                    }
                    // This keeps the first rangeSize addresses of the free range. For example,
                    // free range 10..19 with rangeSize 4 gives 10..13. With rangeSize 0 the whole
                    // range is listed.
                    if( rangeSize > 0 ) {
                        adress2 = adress1 + rangeSize - 1;
                    }

                    String saddr1 = IPUtils.convertLongIpToString( adress1 );
                    String saddr2 = IPUtils.convertLongIpToString( adress2 );
                    String addr = saddr1 + " - " + saddr2;
                    // The same "a - b" text is used as both the item value and its title. The
                    // bounds are also attached as separate hostMin and hostMax attributes.
                    Element item = addListItem( xlist, addr, addr );
                    item.setAttribute( "hostMin", saddr1 );
                    item.setAttribute( "hostMax", saddr2 );
                }
            }
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Emits at most max subnets of the given prefix length that fit between adress1 and adress2.
     * The loop stops early when IPUtils.subnet returns null.
     */
    private void subnet( long adress1, long adress2, short bitmask, Element xlist, int max ) {

        for( int i = 0; i < max; i++ ) {
            IPUtils.Netv4 subnet = IPUtils.subnet( adress1, adress2, bitmask );
            if( subnet == null ) {
                break;
            }
            String smask = IPUtils.convertLongIpToString( subnet.netmask );
            String saddr = IPUtils.convertLongIpToString( subnet.address );
            String snet = IPUtils.convertLongIpToString( subnet.network );
            String hostMin = IPUtils.convertLongIpToString( subnet.hostMin );
            String hostMax = IPUtils.convertLongIpToString( subnet.hostMax );
            String addr = snet + "/" + subnet.bitmask + " (" + smask + " : " + hostMin + " - " + hostMax + ")";
            Element item = addListItem( xlist, addr, addr );
            item.setAttribute( "bitmask", String.valueOf( subnet.bitmask ) );
            item.setAttribute( "netmask", smask );
            item.setAttribute( "net", saddr );
            item.setAttribute( "hostMin", hostMin );
            item.setAttribute( "hostMax", hostMax );
            // The next search starts just past this subnet's last host. The upper bound adress2
            // stays fixed, so the subnets are found one after another, in rising order.
            adress1 = subnet.hostMax + 1;
        }
    }
}
