package seltevo.billing.server.tariff.action;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import ru.seltevo.common.Utils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Метки договоров фильтра тарифного плана tpid: &lt;active values="коды через запятую"/&gt;.
 */
public class ActionGetTariffContractGroups
    extends ActionBase {

    @Override
    public void doAction() throws Exception {
        createElement( rootNode, "active" ).setAttribute( "values", Utils.toString( new TariffDao( con ).list(
            "SELECT label_id FROM tariff_contract_label WHERE tpid=? ORDER BY label_id", rs -> rs.getInt( 1 ), getIntParameter( "tpid", 0 ) ) ) );
    }
}
