package seltevo.billing.server.tariff.action;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Копирует тарифный план tpid: &lt;tariffPlan id="код копии"/&gt;.
 */
public class ActionCopyTariffPlan
    extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = new TariffPlanDao( con ).copy( getIntParameter( "tpid", 0 ) );
        createElement( rootNode, "tariffPlan" ).setAttribute( "id", String.valueOf( id ) );
    }
}
