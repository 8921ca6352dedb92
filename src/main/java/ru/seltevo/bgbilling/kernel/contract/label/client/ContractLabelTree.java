package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;

/**
 * Дерево меток договоров с флажками.
 */
@SuppressWarnings( "serial" )
public class ContractLabelTree
    extends BGUCheckTree<ContractLabelTreeItem> {

    public ContractLabelTree() {
        super( new BGCheckTreeModel<>( ContractLabelTree.class.getName(), ContractLabelTreeItem.class ) );
        setRootVisible( false );
    }

    public void setData( List<ContractLabelTreeItem> items ) {
        Map<Integer, ContractLabelTreeItem> byId = new HashMap<>();
        ContractLabelTreeItem root = new ContractLabelTreeItem();
        byId.put( 0, root );
        items.forEach( item -> byId.put( item.getId(), item ) );
        items.forEach( item -> byId.getOrDefault( item.getParentId(), root ).getChildren().add( item ) );
        setData( root );
        expand();
    }

    public void setSelectedIds( List<Integer> ids ) {
        setChecked( ids );
    }

    public Collection<Integer> getSelectedIds() {
        return new ArrayList<>( getChecked() );
    }
}
