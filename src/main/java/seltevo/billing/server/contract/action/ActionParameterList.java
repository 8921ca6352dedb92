/*
 * Lists contract parameters, each as an item with id, title and type, in the order the DAO returns
 * them.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;

/**
 * Параметры договоров: &lt;parameters&gt; с элементами &lt;item id title type&gt; по порядку.
 */
public class ActionParameterList extends ActionBase {

    @Override
    public void doAction() throws Exception {
        var parameters = createElement( rootNode, "parameters" );
        // ContractCardManager calls the same DAO method with a contract id; here it is called with
        // 0.
        for( ContractParameter parameter : new ContractParameterDao( con ).list( 0 ) ) {
            addListItem( parameters, String.valueOf( parameter.getId() ), parameter.getTitle() )
                .setAttribute( "type", String.valueOf( parameter.getType() ) );
        }
    }
}
