package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

/**
 * Дерево меток договоров с флажками: метка отмечается щелчком, отмеченные метки задаются и
 * читаются кодами.
 */
public class ContractLabelTree
    extends JTree {

    private final TreeSet<Integer> checked = new TreeSet<>();

    public ContractLabelTree() {
        super( new DefaultTreeModel( new DefaultMutableTreeNode( "Метки договоров" ) ) );
        setRootVisible( false );
        setShowsRootHandles( true );
        setCellRenderer( new CheckRenderer() );
        addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                TreePath path = getPathForLocation( e.getX(), e.getY() );
                if( isEnabled() && path != null
                    && ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() instanceof ContractLabelTreeItem item ) {
                    if( !checked.remove( item.getId() ) ) {
                        checked.add( item.getId() );
                    }
                    repaint();
                }
            }
        } );
    }

    /**
     * Загружает дерево всех меток; отметки сохраняются.
     */
    public void loadLabels( ContractLabelService service ) throws BGException {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Метки договоров" );
        Map<Integer, DefaultMutableTreeNode> nodes = new HashMap<>();
        List<ContractLabelTreeItem> items = service.getContractLabelTreeItemList( -1, false );
        items.forEach( item -> nodes.put( item.getId(), new DefaultMutableTreeNode( item ) ) );
        items.forEach( item -> nodes.getOrDefault( item.getParentId(), root ).add( nodes.get( item.getId() ) ) );
        setModel( new DefaultTreeModel( root ) );
        for( int i = 0; i < getRowCount(); i++ ) {
            expandRow( i );
        }
    }

    public List<Integer> getSelectedIds() {
        return new ArrayList<>( checked );
    }

    public void setSelectedIds( List<Integer> ids ) {
        checked.clear();
        checked.addAll( ids );
        repaint();
    }

    private class CheckRenderer
        extends JCheckBox
        implements TreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                       boolean hasFocus ) {
            Object item = ((DefaultMutableTreeNode)value).getUserObject();
            setText( String.valueOf( item ) );
            setSelected( item instanceof ContractLabelTreeItem label && checked.contains( label.getId() ) );
            setOpaque( false );
            setEnabled( tree.isEnabled() );
            return this;
        }
    }
}
