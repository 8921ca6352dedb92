/*
 * Shows contract labels as a checkbox tree and reports the checked labels by id. Data enters
 * through loadLabels or setData, which wrap the given top-level labels under a synthetic root that
 * stays hidden. Checked ids come from the base tree's checked set, and getSelectedItems can widen
 * that set by walking the model from the root.
 */
package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;

/**
 * Дерево меток договоров с флажками; отмеченные метки - их коды.
 */
public class ContractLabelTree
    extends BGUCheckTree<ContractLabelTreeItem> {

    public ContractLabelTree() {
        super( new BGCheckTreeModel<>( "contractLabels", ContractLabelTreeItem.class ) );
        setRootVisible( false );
    }

    /**
     * Загружает все метки с сервера.
     */
    public void loadLabels( ContractLabelService service ) throws BGException {
        // Passing -1 with flat false asks for every top-level label with its nesting intact, which
        // is the shape the tree needs.
        setData( service.getContractLabelTreeItemList( -1, false ) );
    }

    /**
     * Показывает метки верхнего уровня items с их дочерними метками.
     */
    public void setData( List<ContractLabelTreeItem> items ) {
        // The root is only a container and is hidden by setRootVisible(false) in the constructor.
        // A null list gives an empty tree instead of a failure.
        ContractLabelTreeItem root = new ContractLabelTreeItem( 0, -1, "Метки договоров" );
        root.setChildren( items == null ? new ArrayList<>() : items );
        setData( root );
        expand();
    }

    public void setSelectedIds( Collection<Integer> ids ) {
        setChecked( ids );
    }

    /**
     * Коды отмеченных меток.
     */
    public List<Integer> getSelectedIds() {
        return new ArrayList<>( getChecked() );
    }

    /**
     * Коды отмеченных меток; withChildren - вместе с их дочерними метками.
     */
    public Set<Integer> getSelectedItems( boolean withChildren ) {
        Set<Integer> result = new HashSet<>( getChecked() );
        if( withChildren ) {
            addChildren( getModel().getRoot(), false, result );
        }
        return result;
    }

    /**
     * This is a depth-first walk. A node counts as checked if an ancestor did or if its id is
     * already in result, and every descendant of such a node is added. Example: with 5 checked and
     * labels 5 → 7 → 9, the result becomes {5, 7, 9}.
     */
    private void addChildren( Object node, boolean checkedParent, Set<Integer> result ) {
        boolean checked = checkedParent || node instanceof ContractLabelTreeItem item && result.contains( item.getId() );
        for( int i = 0; i < getModel().getChildCount( node ); i++ ) {
            Object child = getModel().getChild( node, i );
            if( checked && child instanceof ContractLabelTreeItem item ) {
                result.add( item.getId() );
            }
            addChildren( child, checked, result );
        }
    }
}
