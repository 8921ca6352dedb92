/*
 * Shows every node of a BGCheckTreeModel as a check box beside its title, drawn by one shared
 * CheckRenderer. A mouse press on the box area, or the space key on the selected rows, flips marks
 * through the model. The model fires no events for marks, so each path here repaints after
 * changing them. setData, setChecked and getChecked pass the root and node codes straight through
 * to the model.
 */
package ru.seltevo.common.client.tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Дерево с флажком у каждого узла над BGCheckTreeModel. Флажок переключается щелчком по нему
 * или пробелом на выбранных узлах.
 */
public class BGUCheckTree<T> extends JTree {

    private final BGCheckTreeModel<T> checkModel;
    /**
     * One renderer paints every cell. Its box's preferred width also defines how far into a row a
     * press counts as a click on the box.
     */
    private final CheckRenderer renderer = new CheckRenderer();

    public BGUCheckTree( BGCheckTreeModel<T> model ) {
        super( model );
        this.checkModel = model;
        setRootVisible( true );
        setShowsRootHandles( true );
        setCellRenderer( renderer );
        addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                // getPathForLocation gives null when the press misses every row, and the bounds
                // stay null with it.
                TreePath path = getPathForLocation( e.getX(), e.getY() );
                Rectangle bounds = path == null ? null : getPathBounds( path );
                // A press toggles only inside the first box-width pixels of the row. For a row
                // starting at x=40 with a box 20 wide, presses at x 40 to 59 toggle, and a press
                // on the title does not.
                if( isEnabled() && bounds != null && e.getX() < bounds.x + renderer.box.getPreferredSize().width ) {
                    toggle( path );
                }
            }
        } );
        // Space flips each selected path on its own. A selection mixing marked and unmarked nodes
        // is therefore inverted, not made uniform.
        getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_SPACE, 0 ), "toggleChecked" );
        getActionMap().put( "toggleChecked", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                TreePath[] paths = getSelectionPaths();
                if( isEnabled() && paths != null ) {
                    for( TreePath path : paths ) {
                        toggle( path );
                    }
                }
            }
        } );
    }

    /**
     * Показывает дерево с корнем root (null - пустое дерево).
     */
    public void setData( T root ) {
        checkModel.setRoot( root );
    }

    /**
     * Отмечает узлы с кодами ids, остальные отметки снимаются.
     */
    public void setChecked( Collection<Integer> ids ) {
        checkModel.setChecked( ids );
        // The whole tree is repainted, since any visible row's mark may have changed.
        repaint();
    }

    /**
     * Коды отмеченных узлов дерева.
     */
    public Set<Integer> getChecked() {
        return checkModel.getChecked();
    }

    /**
     * Раскрывает все узлы.
     */
    public void expand() {
        // getRowCount is read again on every pass and grows as rows open, so the loop also reaches
        // children that have just become visible.
        for( int row = 0; row < getRowCount(); row++ ) {
            expandRow( row );
        }
    }

    @Override
    public String convertValueToText( Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                      boolean hasFocus ) {
        // Gives JTree's text lookups, such as prefix search, the same title that the renderer
        // draws.
        return value == null ? "" : checkModel.getTitle( value );
    }

    private void toggle( TreePath path ) {
        checkModel.toggle( path.getLastPathComponent() );
        repaint( getPathBounds( path ) );
    }

    private class CheckRenderer extends JPanel implements TreeCellRenderer {
        private final JCheckBox box = new JCheckBox();
        private final JLabel label = new JLabel();

        CheckRenderer() {
            super( new BorderLayout( 2, 0 ) );
            // The panel is transparent so the tree background shows through. Only the opaque label
            // paints the selection colour, behind the title.
            setOpaque( false );
            box.setOpaque( false );
            label.setOpaque( true );
            add( box, BorderLayout.WEST );
            add( label, BorderLayout.CENTER );
        }

        @Override
        @SuppressWarnings( "unchecked" )
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded,
                                                       boolean leaf, int row, boolean hasFocus ) {
            // While there is no root, every cell is drawn blank and unchecked.
            boolean node = value != null && checkModel.getRoot() != null;
            box.setSelected( node && checkModel.isChecked( value ) );
            box.setEnabled( tree.isEnabled() );
            label.setText( node ? checkModel.getTitle( value ) : "" );
            // The cast is unchecked: getIcon receives whatever object the model returned for this
            // row.
            label.setIcon( node ? checkModel.getIcon( (T)value ) : null );
            label.setFont( tree.getFont() );
            label.setEnabled( tree.isEnabled() );
            label.setBackground( selected ? color( "Tree.selectionBackground", tree.getBackground() ) : tree.getBackground() );
            label.setForeground( selected ? color( "Tree.selectionForeground", tree.getForeground() ) : tree.getForeground() );
            return this;
        }

        private Color color( String key, Color defaultColor ) {
            // Look-and-feel selection colours are used when defined; otherwise the tree's own
            // colours are kept.
            Color color = UIManager.getColor( key );
            return color != null ? color : defaultColor;
        }
    }
}
