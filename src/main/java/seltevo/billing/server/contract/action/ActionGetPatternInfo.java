/*
 * Returns a contract pattern. Every column value from the DAO becomes an attribute of one pattern
 * element, with null written as an empty string. The objects list is also split into separate
 * child elements.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.Utils;

/**
 * Шаблон договора pid: &lt;pattern&gt; с атрибутами - столбцами шаблона (списки кодов через
 * запятую: modules, plugins, labels, tariff_groups, tariffs, ...) и
 * &lt;objects&gt;&lt;object type amount/&gt;&lt;/objects&gt;.
 */
public class ActionGetPatternInfo extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Map<String, String> values = new ContractPatternDao( con ).getValues( getIntParameter( "pid", 0 ) );
        if( values == null ) {
            throw new BGMessageException( "Шаблон договора не найден" );
        }
        Element pattern = createElement( rootNode, "pattern" );
        // Attribute names are the map keys exactly as the DAO returns them.
        values.forEach( ( name, value ) -> pattern.setAttribute( name, value == null ? "" : value ) );
        Element objects = createElement( pattern, "objects" );
        // Each entry is split at ":", so the entry "5:2" gives type="5" and amount="2".
        for( String item : Utils.toList( values.get( "objects" ) ) ) {
            String[] typeAndAmount = item.split( ":" );
            Element object = createElement( objects, "object" );
            object.setAttribute( "type", typeAndAmount[0] );
            object.setAttribute( "amount", typeAndAmount[1] );
        }
    }
}
