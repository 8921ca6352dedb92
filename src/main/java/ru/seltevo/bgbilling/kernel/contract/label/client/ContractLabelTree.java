package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;

/**
 * Дерево меток договоров; выбранные метки - выделенные узлы (несколько - с Ctrl).
 */
public class ContractLabelTree
    extends JTree {

    public ContractLabelTree() {
        super( new DefaultMutableTreeNode( "Метки" ) );
        getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
    }

    /**
     * Строит дерево по меткам; метка с неизвестным родителем - в корне.
     */
    public void setData( List<ContractLabelTreeItem> items ) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Метки" );
        Map<Integer, DefaultMutableTreeNode> nodes = new HashMap<>();
        for( ContractLabelTreeItem item : items ) {
            nodes.put( item.getId(), new DefaultMutableTreeNode( item ) );
        }
        for( ContractLabelTreeItem item : items ) {
            nodes.getOrDefault( item.getParentId(), root ).add( nodes.get( item.getId() ) );
        }
        setModel( new DefaultTreeModel( root ) );
        for( int row = 0; row < getRowCount(); row++ ) {
            expandRow( row );
        }
    }

    /**
     * Коды выбранных меток; withChildren - вместе с их дочерними метками.
     */
    public Set<Integer> getSelectedItems( boolean withChildren ) {
        Set<Integer> result = new HashSet<>();
        TreePath[] paths = getSelectionPaths();
        for( TreePath path : paths == null ? new TreePath[0] : paths ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
            Enumeration<?> nodes = withChildren ? node.depthFirstEnumeration() : Collections.enumeration( List.of( node ) );
            while( nodes.hasMoreElements() ) {
                if( ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject() instanceof ContractLabelTreeItem item ) {
                    result.add( item.getId() );
                }
            }
        }
        return result;
    }
}
