/*
 * Changes the validity period of one or more IP resources, given as a single ids string. Every
 * listed resource is checked first, so that no recorded use falls outside the new period. Only
 * after all of them pass is the period updated for the whole set.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionIPResourcePeriodChange extends ActionBase {

    public ActionIPResourcePeriodChange() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        String ids = getParameter( "ids" );
        Calendar date1 = TimeUtils.convertDateToCalendar( getDateParameter( "date1" ) );
        Calendar date2 = TimeUtils.convertDateToCalendar( getDateParameter( "date2" ) );
        // date1 and date2 are not checked here and are passed on as they are, null included.
        if( mid > 0 && !Utils.isBlankString( ids ) ) {

            IPNResourceManager resourceManager = new IPNResourceManager( con, mid );
            List<IPResourceRange> resourceList = resourceManager.getResourceListByIds( ids );

            for( IPResourceRange res : resourceList ) {
                // A single resource whose uses fall outside date1..date2 aborts the whole batch
                // before anything is updated. The message names that resource's address range.
                if( resourceManager.checkResourceOutRange( res.getId(), date1, date2 ) ) {

                    throw new BGMessageException( "Использования ресурса " + IPUtils.convertLongIpToString( res.getIp1() ) + "-" + IPUtils.convertLongIpToString( res.getIp2() ) + " выходят за его период!" );
                }
            }

            // The same ids string is passed here as was used for the lookup, so the set that is
            // updated is the set that was checked.
            resourceManager.updateResourcePeriod( ids, date1, date2 );
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
