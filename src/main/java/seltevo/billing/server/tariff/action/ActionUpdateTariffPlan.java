package seltevo.billing.server.tariff.action;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import ru.seltevo.common.Utils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Сохраняет тарифный план tpid и метки договоров его фильтра (values - коды через запятую).
 */
public class ActionUpdateTariffPlan
    extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter( "tpid", 0 );
        TariffDao dao = new TariffDao( con );
        dao.update( "UPDATE tariff_plan SET used=?, title=?, title_web=?, use_title_in_web=?, face=?, mask=?, config=?, comment=?, description=? WHERE id=?",
                    getIntParameter( "tpused", 0 ), getParameter( "title" ), getParameter( "title_web" ), getIntParameter( "use_title_in_web", 1 ),
                    getIntParameter( "face", 0 ), getParameter( "mask" ), getParameter( "config" ), getParameter( "comment" ), getParameter( "description" ), id );
        dao.update( "DELETE FROM tariff_contract_label WHERE tpid=?", id );
        for( int label : Utils.toIntegerList( getParameter( "values" ) ) ) {
            dao.update( "INSERT INTO tariff_contract_label (tpid, label_id) VALUES (?, ?)", id, label );
        }
    }
}
