package seltevo.billing.server.tariff.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/**
 * Тарифные планы: &lt;tariffPlans&gt; с элементами &lt;item id title&gt; по названию.
 */
public class ActionListTariffPlans extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Element plans = createElement( rootNode, "tariffPlans" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM tariff_plan ORDER BY title" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                addListItem( plans, rs.getString( 1 ), rs.getString( 2 ) );
            }
        }
    }
}
