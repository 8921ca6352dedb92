package seltevo.billing.server.tariff.action;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Выгрузка тарифного плана tpid в XML: данные плана, узлы дерева и переменные.
 */
public class ActionExportTariffPlan
    extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int id = getIntParameter( "tpid", 0 );
        TariffPlanDao dao = new TariffPlanDao( con );
        Element plan = ActionTariffPlanInfo.addPlan( this, rootNode, dao, id );
        Element tree = createElement( plan, "tree" );
        for( TariffTreeNode node : dao.nodes( Integer.parseInt( plan.getAttribute( "tree_id" ) ) ) ) {
            Element item = addListItem( tree, String.valueOf( node.getId() ), node.getTitle() );
            item.setAttribute( "parent", String.valueOf( node.getParentId() ) );
            item.setTextContent( node.getData() );
        }
        Element vars = createElement( plan, "vars" );
        dao.list( "SELECT id, title, mid, type, default_value FROM tariff_var WHERE tpid=? ORDER BY id", rs -> {
            Element item = addListItem( vars, rs.getString( 1 ), rs.getString( 2 ) );
            item.setAttribute( "mid", rs.getString( 3 ) );
            item.setAttribute( "type", rs.getString( 4 ) );
            item.setAttribute( "default", rs.getString( 5 ) != null ? rs.getString( 5 ) : "" );
            return item;
        }, id );
    }
}
