/*
 * JTable that shows a BGTreeTableModel as a tree. The model maps rows to nodes, depths and
 * expanded state; this class draws column 0 with indentation by depth and a triangle handle, and
 * toggles expansion on handle clicks and on the left and right keys. A TreePath is turned into a
 * node list, with the model root prepended when missing. Expanding a node's ancestors gives it a
 * row, which can then be selected or scrolled to. Every node lookup converts view rows to model
 * rows, so sorting does not misplace nodes.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * Дерево-таблица над BGTreeTableModel: столбец 0 показывает иерархию с отступами и значками
 * раскрытия. Узел раскрывается щелчком по значку или клавишей "вправо", сворачивается щелчком
 * или клавишей "влево". Пути TreePath состоят из узлов модели от корня.
 */
public class BGUTreeTable extends JTable {

    /**
     * Horizontal pixels per depth level.
     */
    private static final int INDENT = 16;
    /**
     * Width and height of the handle icon, and also the width of the area that reacts to clicks.
     */
    private static final int HANDLE = 12;

    public BGUTreeTable( BGTreeTableModel<?> model ) {
        super( model );
        getTableHeader().setReorderingAllowed( false );
        addMouseListener( new MouseAdapter() {
            @Override
            public void mousePressed( MouseEvent e ) {
                int row = rowAtPoint( e.getPoint() );
                int column = columnAtPoint( e.getPoint() );
                // Clicks on a disabled table, outside any row, or outside model column 0 are
                // ignored.
                if( !isEnabled() || row < 0 || column < 0 || convertColumnIndexToModel( column ) != 0 ) {
                    return;
                }
                // x becomes the click offset from the handle's left edge. handleX is 2 + depth *
                // 16, so at depth 1 the handle spans 18 to 29 pixels into the cell, and a click 20
                // pixels in gives x = 2, inside the handle.
                int x = e.getX() - getCellRect( row, column, false ).x - handleX( row );
                Object node = treeModel().getNode( convertRowIndexToModel( row ) );
                // Leaves have no handle, so clicks on them do nothing.
                if( x >= 0 && x < HANDLE && !treeModel().isLeaf( node ) ) {
                    treeModel().setExpanded( node, !treeModel().isExpanded( node ) );
                }
            }
        } );
        // These bindings replace the table's default left and right column navigation, and they
        // also act while a component inside the table has focus.
        getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( "RIGHT" ), "expandNode" );
        getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( "LEFT" ), "collapseNode" );
        getActionMap().put( "expandNode", new ExpandAction( true ) );
        getActionMap().put( "collapseNode", new ExpandAction( false ) );
    }

    @SuppressWarnings( "unchecked" )
    private BGTreeTableModel<Object> treeModel() {
        // Casting to Object nodes lets nodes taken from the model be passed back to it without
        // generics at each call site.
        return (BGTreeTableModel<Object>)getModel();
    }

    /**
     * Столбцы создаются по модели: ширины и отрисовщики из её описаний столбцов, в столбце 0 -
     * иерархия.
     */
    @Override
    public void createDefaultColumnsFromModel() {
        // JTable also calls this from its constructor and whenever the model's structure changes,
        // so the settings below are reapplied each time.
        super.createDefaultColumnsFromModel();
        if( !(getModel() instanceof BGTreeTableModel) ) {
            return;
        }
        for( int i = 0; i < getColumnModel().getColumnCount(); i++ ) {
            TableColumn column = getColumnModel().getColumn( i );
            BGTableModel.Column info = treeModel().getColumn( column.getModelIndex() );
            if( info.minWidth >= 0 ) {
                column.setMinWidth( info.minWidth );
            }
            // Here a zero maximum or preferred width counts as unset. A zero preferred width falls
            // back to minWidth, so width 0 with minWidth 80 gives a preferred width of 80.
            if( info.maxWidth > 0 ) {
                column.setMaxWidth( info.maxWidth );
            }
            if( info.width > 0 ) {
                column.setPreferredWidth( info.width );
            }
            else if( info.minWidth > 0 ) {
                column.setPreferredWidth( info.minWidth );
            }
            // Column 0 always gets a new tree renderer. Other columns take the described renderer,
            // and null there means JTable uses its default renderer for the column class.
            column.setCellRenderer( column.getModelIndex() == 0 ? new TreeCellRenderer() : info.renderer );
        }
    }

    /**
     * Раскрывает все узлы пути, включая последний.
     */
    public void expandPath( TreePath path ) {
        // Every node is expanded, including the target itself and the root when the path did not
        // contain it.
        for( Object node : nodes( path ) ) {
            treeModel().setExpanded( node, true );
        }
    }

    /**
     * Раскрывает родителей последнего узла пути и прокручивает таблицу к нему.
     */
    public void scrollPathToVisible( TreePath path ) {
        // Scrolling happens only when the node got a row; -1 leaves the view unchanged.
        int row = makeVisible( path );
        if( row >= 0 ) {
            scrollRectToVisible( getCellRect( row, 0, true ) );
        }
    }

    /**
     * Выделяет строку последнего узла пути, раскрыв его родителей; null снимает выделение.
     */
    public void setSelectionPath( TreePath path ) {
        // A path whose last node has no row also clears the selection, the same as null.
        int row = path == null ? -1 : makeVisible( path );
        if( row >= 0 ) {
            setRowSelectionInterval( row, row );
        }
        else {
            clearSelection();
        }
    }

    /**
     * Путь к первой выделенной строке или null.
     */
    public TreePath getSelectionPath() {
        int row = getSelectedRow();
        // The model builds the path from a model row, so the view row is converted first.
        return row < 0 ? null : treeModel().getPath( convertRowIndexToModel( row ) );
    }

    /**
     * Узлы пути от корня модели (путь может начинаться и без корня).
     */
    private List<Object> nodes( TreePath path ) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and the
        // root may need to be inserted.
        List<Object> nodes = new ArrayList<>( Arrays.asList( path.getPath() ) );
        Object root = treeModel().getRoot();
        // The check uses identity, so a path that starts with an equal but different root object
        // still gets the model root prepended.
        if( root != null && nodes.get( 0 ) != root ) {
            nodes.add( 0, root );
        }
        return nodes;
    }

    /**
     * Раскрывает родителей последнего узла пути; возвращает строку таблицы узла или -1.
     */
    private int makeVisible( TreePath path ) {
        List<Object> nodes = nodes( path );
        // subList leaves out the last node, so the target keeps its own expanded state. A path
        // holding only the root expands nothing; a single non-root node expands only the root.
        for( Object node : nodes.subList( 0, nodes.size() - 1 ) ) {
            treeModel().setExpanded( node, true );
        }
        // The row is looked up only after expanding, because collapsed ancestors hide it; a
        // negative model row means the node has no visible row.
        int row = treeModel().getRow( nodes.get( nodes.size() - 1 ) );
        return row < 0 ? -1 : convertRowIndexToView( row );
    }

    private int handleX( int viewRow ) {
        // Left inset of the handle within a cell: 2 pixels plus 16 per depth level, so depth 3
        // gives 50.
        return 2 + treeModel().getDepth( convertRowIndexToModel( viewRow ) ) * INDENT;
    }

    /**
     * Раскрытие или сворачивание узла выделенной строки.
     */
    private class ExpandAction extends AbstractAction {
        private final boolean expand;

        ExpandAction( boolean expand ) {
            this.expand = expand;
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            int row = getSelectedRow();
            // Nothing happens on a disabled table or without a selected row. Unlike the mouse
            // handler, there is no leaf check, so leaves are passed to setExpanded too.
            if( isEnabled() && row >= 0 ) {
                treeModel().setExpanded( treeModel().getNode( convertRowIndexToModel( row ) ), expand );
            }
        }
    }

    /**
     * Ячейка иерархии: отступ по глубине, треугольник раскрытия у узлов с потомками.
     */
    private class TreeCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                        int row, int column ) {
            // The superclass call sets the text, colours and its own border; the handle icon and
            // the depth indent are then added on top.
            super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            Object node = treeModel().getNode( convertRowIndexToModel( row ) );
            boolean leaf = treeModel().isLeaf( node );
            // Leaves get an invisible icon that still takes up 12 pixels, so their text lines up
            // with the text of siblings that have a handle.
            setIcon( new HandleIcon( !leaf, treeModel().isExpanded( node ) ) );
            setIconTextGap( 4 );
            // The empty border adds handleX pixels on the left of the existing border, which puts
            // the icon roughly where the mouse handler looks for the handle.
            setBorder( BorderFactory.createCompoundBorder( getBorder(), BorderFactory.createEmptyBorder( 0, handleX( row ), 0, 0 ) ) );
            return this;
        }
    }

    /**
     * Треугольник раскрытия: вправо - свёрнут, вниз - раскрыт; у листа пусто.
     */
    private static class HandleIcon implements Icon {
        private final boolean visible;
        private final boolean expanded;

        HandleIcon( boolean visible, boolean expanded ) {
            this.visible = visible;
            this.expanded = expanded;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y ) {
            if( !visible ) {
                return;
            }
            g.setColor( c.getForeground() );
            // Centres an 8-pixel-high triangle in the 12-pixel icon, so top is y + 2.
            int top = y + (getIconHeight() - 8) / 2;
            if( expanded ) {
                // Expanded: a downward triangle with its base from x+2 to x+10 at top+2 and its
                // tip at top+7.
                g.fillPolygon( new int[] { x + 2, x + 10, x + 6 }, new int[] { top + 2, top + 2, top + 7 }, 3 );
            }
            else {
                // Collapsed: a right-pointing triangle 8 pixels tall with its base at x+4 and its
                // tip at x+9.
                g.fillPolygon( new int[] { x + 4, x + 4, x + 9 }, new int[] { top, top + 8, top + 4 }, 3 );
            }
        }

        @Override
        public int getIconWidth() {
            return HANDLE;
        }

        @Override
        public int getIconHeight() {
            return HANDLE;
        }
    }
}
