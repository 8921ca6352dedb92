package seltevo.billing.server.tariff.action;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Данные тарифного плана tpid: &lt;tariffPlan ...&gt;&lt;config&gt;...&lt;/config&gt;&lt;/tariffPlan&gt;.
 */
public class ActionTariffPlanInfo
    extends ActionBase {

    @Override
    public void doAction() throws Exception {
        addPlan( this, rootNode, new TariffDao( con ), getIntParameter( "tpid", 0 ) );
    }

    static Element addPlan( ActionBase action, Element root, TariffDao dao, int id ) throws BGException {
        Element plan = dao.get( "SELECT id, title, used, title_web AS titleWeb, use_title_in_web AS useTitleInWeb, face, mask,"
                                + " comment, description, tree_id, config FROM tariff_plan WHERE id=?", rs -> {
            Element element = action.createElement( root, "tariffPlan" );
            for( int i = 1; i < 11; i++ ) {
                element.setAttribute( rs.getMetaData().getColumnLabel( i ), rs.getString( i ) );
            }
            action.createElement( element, "config" ).setTextContent( rs.getString( 11 ) );
            return element;
        }, id );
        if( plan == null ) {
            throw new BGException( "Тарифный план не найден: " + id );
        }
        return plan;
    }
}
