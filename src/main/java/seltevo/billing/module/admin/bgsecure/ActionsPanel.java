/*
 * Shows permission actions as a checkbox tree, with one subtree for the kernel, one for each
 * module from moduleList and one for each installed plugin, all built from the action data the
 * role service returns. One shared set of selected actions decides every check mark. A group is
 * drawn checked only when every action under it is selected. Clicking its box or pressing Space
 * adds all of those actions, or removes them all when the group is already checked. setData uses
 * the context from init, or a kernel context if init was never called, and reloading does not
 * clear the selection.
 */
package seltevo.billing.module.admin.bgsecure;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

/**
 * Выбор действий прав флажками в дереве: ядро, экземпляры модулей и плагины со своими деревьями
 * действий. Флажок группы отмечает или снимает все её действия.
 */
public class ActionsPanel extends JPanel {

    /** Узел дерева: название и действие (у группы - null). */
    private record Item( String title, BGSAction action ) {
        @Override
        public String toString() {
            // The tree label is only the title, because the renderer reads it through
            // String.valueOf.
            return title;
        }
    }

    /**
     * A placeholder model that holds only the hidden root until setData installs the loaded tree.
     */
    private final JTree tree = new JTree( new DefaultMutableTreeNode( new Item( "Действия", null ) ) );
    private final CheckRenderer renderer = new CheckRenderer();
    /**
     * The only state behind the check marks. LinkedHashSet keeps insertion order for
     * getSelectedActions and drops duplicates by BGSAction equality.
     */
    private final Set<BGSAction> selected = new LinkedHashSet<>();
    /**
     * Defaults to a kernel context, so setData works even without a prior init call.
     */
    private ClientContext context = new ClientContext( "kernel", 0, 0, "" );

    public ActionsPanel() {
        super( new BorderLayout() );
        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        tree.setCellRenderer( renderer );
        tree.addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
                Rectangle bounds = path == null ? null : tree.getPathBounds( path );
                // Toggles only when the press lands in the checkbox strip at the left of the row,
                // taking the renderer's preferred height as the box width. A press on the label
                // only selects the row, and nothing toggles while the tree is disabled.
                if( tree.isEnabled() && bounds != null && e.getX() < bounds.x + renderer.getPreferredSize().height ) {
                    toggle( (DefaultMutableTreeNode)path.getLastPathComponent() );
                }
            }
        } );
        // Space toggles the selected row, which is the keyboard counterpart of clicking the box.
        tree.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "toggleChecked" );
        tree.getActionMap().put( "toggleChecked", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                TreePath path = tree.getSelectionPath();
                if( tree.isEnabled() && path != null ) {
                    toggle( (DefaultMutableTreeNode)path.getLastPathComponent() );
                }
            }
        } );
        add( new JScrollPane( tree ), BorderLayout.CENTER );
    }

    /**
     * Контекст обращений к серверу: модуль и его код.
     */
    public void init( String module, int moduleId ) {
        context = new ClientContext( module, moduleId, 0, "" );
    }

    /**
     * Загружает с сервера деревья действий ядра, экземпляров модулей и плагинов.
     */
    public void setData() throws BGException {
        RoleService roleService = context.getPort( RoleService.class, 0 );
        ModuleService moduleService = context.getPort( ModuleService.class, 0 );
        DefaultMutableTreeNode root = new DefaultMutableTreeNode( new Item( "Действия", null ) );
        // Kernel actions carry the mid "0", module instances carry their numeric id, and plugins
        // carry "p" plus their id (plugin 3 gives "p3"). This keeps the sources apart when they
        // share service ids.
        root.add( node( "0", "Ядро", roleService.actionDataRoot( "kernel" ) ) );
        for( BGModule module : moduleService.moduleList() ) {
            root.add( node( String.valueOf( module.getId() ), module.getTitle() + " [#" + module.getId() + "]", roleService.actionDataRoot( module.getName() ) ) );
        }
        for( BGInstalledModule plugin : moduleService.installedPluginList() ) {
            root.add( node( "p" + plugin.getId(), plugin.getTitle(), roleService.actionDataRoot( plugin.getName() ) ) );
        }
        // A new model shows the tree collapsed, and repaintTree opens it again. The selection set
        // is left untouched.
        tree.setModel( new DefaultTreeModel( root ) );
    }

    private static DefaultMutableTreeNode node( String mid, String title, ActionData data ) {
        // Only an entry with a positive service id becomes an action. Any other entry is a pure
        // group whose check state comes from its descendants, and every descendant inherits the
        // same mid.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode( new Item( title, data.getServiceId() > 0 ? new BGSAction( mid, data.getServiceId() ) : null ) );
        // Null children make the node a leaf.
        if( data.getChildren() != null ) {
            for( ActionData child : data.getChildren() ) {
                node.add( node( mid, child.getTitle(), child ) );
            }
        }
        return node;
    }

    /**
     * Отмечает действия actions, с остальных отметка снимается.
     */
    public void setSelectedActions( List<BGSAction> actions ) {
        // Replaces the selection rather than merging into it, and a null list clears it.
        selected.clear();
        if( actions != null ) {
            selected.addAll( actions );
        }
        tree.repaint();
    }

    /**
     * Отмеченные действия; список можно менять.
     */
    public List<BGSAction> getSelectedActions() {
        // Returns a copy, so the caller's edits never change the check marks.
        return new ArrayList<>( selected );
    }

    /**
     * Раскрывает компоненты и перерисовывает дерево.
     */
    public void repaintTree() {
        // Walks bottom-up, so rows that appear when a row expands sit below the current index and
        // are not visited. A call therefore opens only the rows that were visible when it started,
        // one level deeper per call.
        for( int row = tree.getRowCount() - 1; row >= 0; row-- ) {
            tree.expandRow( row );
        }
        tree.repaint();
    }

    private void toggle( DefaultMutableTreeNode node ) {
        List<BGSAction> actions = actions( node );
        // A partly selected group counts as unchecked, so toggling it selects everything. For
        // example, a group with actions A and B where only A is selected gains B on toggle and
        // becomes checked.
        if( isChecked( node ) ) {
            actions.forEach( selected::remove );
        }
        else {
            selected.addAll( actions );
        }
        tree.repaint();
    }

    /**
     * Действия узла и всех вложенных в него.
     */
    private static List<BGSAction> actions( DefaultMutableTreeNode node ) {
        List<BGSAction> result = new ArrayList<>();
        // The depth-first enumeration includes the node itself, so a leaf yields its own action
        // and a group yields every action below it.
        for( Enumeration<TreeNode> nodes = node.depthFirstEnumeration(); nodes.hasMoreElements(); ) {
            BGSAction action = ((Item)((DefaultMutableTreeNode)nodes.nextElement()).getUserObject()).action();
            if( action != null ) {
                result.add( action );
            }
        }
        return result;
    }

    private boolean isChecked( DefaultMutableTreeNode node ) {
        List<BGSAction> actions = actions( node );
        // A node with no actions is never checked, and toggling it changes nothing.
        return !actions.isEmpty() && selected.containsAll( actions );
    }

    /**
     * One checkbox instance is reused for every row, so each call resets all of its properties.
     */
    private class CheckRenderer extends JCheckBox implements TreeCellRenderer {
        CheckRenderer() {
            setOpaque( false );
        }

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row,
                                                       boolean hasFocus ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
            setText( String.valueOf( node.getUserObject() ) );
            // The check state is recomputed from the shared selection on every paint, walking the
            // node's subtree each time. That is why changes to the selection only need a repaint.
            setSelected( isChecked( node ) );
            setEnabled( tree.isEnabled() );
            setForeground( tree.getForeground() );
            // The checkbox is not opaque and draws no selection background, so bold text marks the
            // selected row.
            setFont( isSelected ? tree.getFont().deriveFont( java.awt.Font.BOLD ) : tree.getFont() );
            return this;
        }
    }
}
