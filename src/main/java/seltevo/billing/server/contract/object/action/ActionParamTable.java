/*
 * Answers an admin action with the permission defaults for contract object parameters, followed by
 * one row per parameter, built as XML under the action's root node.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/**
 * Параметры объектов договоров для прав доступа: &lt;table groupDefaultRead=".."
 * groupDefaultWrite=".."&gt;&lt;data&gt;&lt;row id=".." title=".."/&gt;...&lt;/data&gt;&lt;/table&gt;, где
 * атрибуты table - уровни доступа по умолчанию.
 */
public class ActionParamTable extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Element table = createElement( rootNode, "table" );
        // Both defaults come from the module setup with 1 passed as the fallback, and they are
        // written as decimal strings.
        table.setAttribute( "groupDefaultRead", String.valueOf( moduleSetup.getInt( "permission.parameter.read.default", 1 ) ) );
        table.setAttribute( "groupDefaultWrite", String.valueOf( moduleSetup.getInt( "permission.parameter.write.default", 1 ) ) );
        Element data = createElement( table, "data" );
        // Ordering by id keeps the row order the same between calls.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_object_param ORDER BY id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                Element row = createElement( data, "row" );
                // The id column is read as text straight into the attribute.
                row.setAttribute( "id", rs.getString( 1 ) );
                row.setAttribute( "title", rs.getString( 2 ) );
            }
        }
    }
}
