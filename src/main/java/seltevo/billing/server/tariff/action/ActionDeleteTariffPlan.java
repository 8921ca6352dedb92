package seltevo.billing.server.tariff.action;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Удаляет тарифный план tpid с его деревом и переменными.
 */
public class ActionDeleteTariffPlan
    extends ActionBase {

    @Override
    public void doAction() throws Exception {
        new TariffPlanDao( con ).delete( getIntParameter( "tpid", 0 ) );
    }
}
