package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractCardManager;

/**
 * Данные договора cid, по которым строятся его карточки: элемент &lt;contract&gt; в ответе.
 */
public class ActionContractCardXml extends ActionBase {

    @Override
    public void doAction() throws Exception {
        ContractCardManager manager = new ContractCardManager( con );
        // importNode with deep=true copies the whole contract tree. DOM does not allow a node from
        // another Document to be appended directly.
        rootNode.appendChild( document.importNode( manager.contractData( getIntParameter( "cid", 0 ) ).getDocumentElement(), true ) );
    }
}
