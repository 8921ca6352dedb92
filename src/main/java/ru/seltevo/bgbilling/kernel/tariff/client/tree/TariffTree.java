/*
 * Edits one tariff tree whose nodes live on the server. init binds the owner panel and tree code,
 * clears the flush flag and loads the nodes. Each add, edit or delete is sent to the service at
 * once, after which changed() raises needFlush and reloads the whole tree. flush sends the tree's
 * flush request and lowers the flag. Each real change of the flag fires a "needFlush" property
 * change, and requests use the owner's context when one is given.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;

/**
 * Дерево тарифа: узлы (название и данные) хранятся на сервере, правки сохраняются сразу. После
 * правки свойство needFlush - true, пока серверные приложения не оповещены (flush).
 */
@SuppressWarnings( "serial" )
public class TariffTree
    extends BGUPanel {

    /**
     * Panel whose context carries the requests; null before init, in which case this panel's own
     * context is used.
     */
    private BGUPanel owner;
    /**
     * Code of the shown tree; set to 0 by close.
     */
    private int treeId;
    private boolean needFlush;
    /**
     * Display-only root holding a plain string; the server's top-level nodes hang directly under
     * it.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Дерево тарифа" );
    private final DefaultTreeModel model = new DefaultTreeModel( root );
    private final JTree tree = new JTree( model );

    public Component getViewable() {
        return this;
    }

    @Override
    protected void jbInit() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        // These names must match the action names created in initActions, since the buttons are
        // looked up in the action map.
        for( String command : new String[] { "addNode", "editNode", "deleteNode" } ) {
            toolBar.add( getActionMap().get( command ) );
        }
        setLayout( new BorderLayout() );
        add( toolBar, BorderLayout.NORTH );
        add( new JScrollPane( tree ), BorderLayout.CENTER );
    }

    @Override
    protected void initActions() {
        new BGDefaultAction( this, "addNode", "Добавить узел", e -> {
            TariffTreeNode node = new TariffTreeNode();
            node.setTreeId( treeId );
            // The new node goes under the highlighted node, or at the top level (0) when nothing
            // or the root is highlighted.
            node.setParentId( selected() != null ? selected().getId() : 0 );
            editNode( node );
        } );
        new BGDefaultAction( this, "editNode", "Редактировать узел", e -> {
            if( selected() != null ) {
                // The highlighted node object is edited in place, and its fields change only after
                // the dialog is confirmed.
                editNode( selected() );
            }
        } );
        new BGDefaultAction( this, "deleteNode", "Удалить узел", e -> {
            if( selected() != null && ClientUtils.confirmDelete( selected().getTitle() ) ) {
                service().tariffTreeNodeDelete( selected().getId() );
                changed();
            }
        } );
    }

    /**
     * Показывает дерево treeId; owner - панель, через контекст которой идут запросы.
     */
    public void init( BGUPanel owner, int treeId ) {
        this.owner = owner;
        this.treeId = treeId;
        // An opened tree starts with no pending flush. Listeners hear of this only if the flag was
        // true.
        setNeedFlush( false );
        // Load errors are handled by tryCall, so init itself throws nothing.
        tryCall( this::load );
    }

    /**
     * Only the display and tree code are cleared; the needFlush flag keeps its value.
     */
    public void close() {
        treeId = 0;
        root.removeAllChildren();
        model.reload();
    }

    public boolean isNeedFlush() {
        return needFlush;
    }

    /**
     * Оповещает серверные приложения об изменении дерева.
     */
    public void flush() throws Exception {
        // The flag is lowered only after the service call returns, so a failed flush leaves it
        // true.
        service().tariffTreeFlush( treeId );
        setNeedFlush( false );
    }

    private void changed() throws Exception {
        // The flag is raised before the reload, so a change already saved is still marked even if
        // the reload fails.
        setNeedFlush( true );
        load();
    }

    private void setNeedFlush( boolean needFlush ) {
        boolean old = this.needFlush;
        this.needFlush = needFlush;
        // For boolean values, Component.firePropertyChange does nothing when old equals new, so
        // listeners hear only real changes.
        firePropertyChange( "needFlush", old, needFlush );
    }

    private TariffService service() {
        return (owner != null ? owner : this).getContext().getWebService( TariffService.class, 0 );
    }

    private TariffTreeNode selected() {
        Object node = tree.getLastSelectedPathComponent();
        // Unwraps the Swing node. The root holds a string, so highlighting it counts as no
        // selection.
        Object value = node instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)node).getUserObject() : null;
        return value instanceof TariffTreeNode ? (TariffTreeNode)value : null;
    }

    private void load() throws Exception {
        root.removeAllChildren();
        Map<Integer, DefaultMutableTreeNode> nodes = new HashMap<>();
        // Single pass: a node is placed under its parent only if that parent came earlier in the
        // list. For example, with [id 5 parent 3, id 3 parent 0], node 5 is shown at the top
        // level.
        for( TariffTreeNode node : service().tariffTreeNodeList( treeId ) ) {
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode( node );
            nodes.getOrDefault( node.getParentId(), root ).add( treeNode );
            nodes.put( node.getId(), treeNode );
        }
        // Rebuilds the view from the changed root after all nodes are attached.
        model.reload();
        // getRowCount is read on each pass and grows as rows expand, so nested levels are expanded
        // too.
        for( int row = 0; row < tree.getRowCount(); row++ ) {
            tree.expandRow( row );
        }
    }

    private void editNode( TariffTreeNode node ) throws Exception {
        JTextField title = new JTextField( node.getTitle(), 30 );
        JTextArea data = new JTextArea( node.getData(), 8, 30 );
        JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
        panel.add( title, BorderLayout.NORTH );
        panel.add( new JScrollPane( data ) );
        // A blank title cancels the save without any message; data may be empty.
        if( JOptionPane.showConfirmDialog( this, panel, "Узел дерева тарифа", JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION
            && Utils.notBlankString( title.getText() ) ) {
            // The title is trimmed, but the data is stored exactly as typed.
            node.setTitle( title.getText().trim() );
            node.setData( data.getText() );
            service().tariffTreeNodeUpdate( node );
            changed();
        }
    }
}
