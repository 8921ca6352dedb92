/*
 * Lists the houses of one street as item elements, each with the house's id and its number text,
 * in the order AddressDao.houseList returns them.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.oss.kernel.directories.address.server.bean.AddressDao;

/**
 * Дома улицы street: &lt;list&gt; с элементами &lt;item id house&gt; (номер с дробью) по номеру.
 */
public class ActionFilterHouse extends ActionBase {

    @Override
    public void doAction() throws Exception {
        Element list = createElement( rootNode, "list" );
        // Without a street parameter, the street code is 0.
        for( Map.Entry<Integer, String> house : new AddressDao( con ).houseList( getIntParameter( "street", 0 ) ) ) {
            Element item = createElement( list, "item" );
            item.setAttribute( "id", String.valueOf( house.getKey() ) );
            item.setAttribute( "house", house.getValue() );
        }
    }
}
