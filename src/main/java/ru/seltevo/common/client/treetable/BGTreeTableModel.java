/*
 * Flattens a tree into table rows. rebuild walks depth-first from the root, appending each node to
 * getRows() and its depth to depths, and it descends only into nodes found in the expanded set.
 * The expanded set compares by identity, so distinct nodes that are equal still open separately.
 * setData resets the tree so that only the root is open and fires a full data change. setExpanded
 * rebuilds the rows and fires an insert or delete for the block directly below the node's row.
 * Children are read reflectively on each call.
 */
package ru.seltevo.common.client.treetable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ru.seltevo.common.client.table.BGTableModel;

/**
 * Модель дерева-таблицы: строки - видимые (раскрытые) узлы дерева с корнем root, столбцы
 * объявляются в initColumns(), как в BGTableModel; столбец 0 показывает иерархию. Дочерние узлы
 * берутся методом getChildren() узла (список, коллекция или массив, null - нет детей).
 */
public abstract class BGTreeTableModel<T> extends BGTableModel<T> {

    protected T root;
    /**
     * Kept index-aligned with getRows(): both lists are cleared and filled together in rebuild.
     */
    private final List<Integer> depths = new ArrayList<>();
    private final Set<Object> expanded = Collections.newSetFromMap( new IdentityHashMap<>() );

    public BGTreeTableModel( String tableId ) {
        super( tableId );
    }

    /**
     * Показывает дерево с корнем root; раскрыт только корень.
     */
    public void setData( T root ) {
        this.root = root;
        expanded.clear();
        if( root != null ) {
            expanded.add( root );
        }
        rebuild();
        fireTableDataChanged();
    }

    public T getRoot() {
        return root;
    }

    /**
     * Узел строки row.
     */
    public T getNode( int row ) {
        return getRows().get( row );
    }

    /**
     * Глубина узла строки row (у корня 0).
     */
    public int getDepth( int row ) {
        return depths.get( row );
    }

    /**
     * Строка узла или -1, если узел не виден.
     */
    public int getRow( Object node ) {
        // A linear scan by identity, so its cost grows with the number of visible rows.
        for( int i = 0; i < getRows().size(); i++ ) {
            if( getRows().get( i ) == node ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Путь от корня к узлу строки row.
     */
    public TreePath getPath( int row ) {
        List<Object> path = new ArrayList<>();
        // Walks upward from the row, taking each earlier row whose depth is below the last one
        // taken. For depths [0,1,2,1,2] and row 4, it takes rows 4, 3 and 0 and skips rows 2 and
        // 1.
        int depth = depths.get( row ) + 1;
        for( int i = row; i >= 0 && depth > 0; i-- ) {
            if( depths.get( i ) < depth ) {
                path.add( 0, getRows().get( i ) );
                depth = depths.get( i );
            }
        }
        return new TreePath( path.toArray() );
    }

    public boolean isLeaf( Object node ) {
        return getChildren( node ).isEmpty();
    }

    public boolean isExpanded( Object node ) {
        return expanded.contains( node );
    }

    /**
     * Раскрывает или сворачивает узел; строки его потомков добавляются или удаляются.
     */
    public void setExpanded( Object node, boolean expand ) {
        // Does nothing when the state already matches, and it refuses to expand a leaf, so leaves
        // never enter the set.
        if( expand == isExpanded( node ) || expand && isLeaf( node ) ) {
            return;
        }
        if( expand ) {
            expanded.add( node );
        }
        else {
            // Only this node is removed from the set. Open descendants keep their flags, so
            // expanding it again restores them.
            expanded.remove( node );
        }
        // The row is read before rebuild, so it stays valid, because only the rows after the node
        // change. A hidden node (row -1) changes state without any event.
        int row = getRow( node );
        int before = getRows().size();
        rebuild();
        // A node at row 2 that gains 3 visible rows fires an insert of rows 3 to 5. Collapsing it
        // gives changed = -3 and deletes rows 3 to 2 - (-3) = 5.
        int changed = getRows().size() - before;
        if( row >= 0 && changed > 0 ) {
            fireTableRowsInserted( row + 1, row + changed );
        }
        else if( row >= 0 && changed < 0 ) {
            fireTableRowsDeleted( row + 1, row - changed );
        }
    }

    private void rebuild() {
        getRows().clear();
        depths.clear();
        if( root != null ) {
            addVisible( root, 0 );
        }
    }

    @SuppressWarnings( "unchecked" )
    private void addVisible( Object node, int depth ) {
        getRows().add( (T)node );
        depths.add( depth );
        if( isExpanded( node ) ) {
            for( Object child : getChildren( node ) ) {
                addVisible( child, depth + 1 );
            }
        }
    }

    private List<?> getChildren( Object node ) {
        Object value;
        try {
            // The method is looked up on the runtime class, not on T. setAccessible lets a public
            // getChildren be called even when it is declared on a non-public class.
            Method method = node.getClass().getMethod( "getChildren" );
            method.setAccessible( true );
            value = method.invoke( node );
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( "Узел дерева " + node.getClass().getName() + " должен иметь getChildren()", e );
        }
        if( value instanceof Collection ) {
            // The node's own collection is copied. Null and every other return type count as no
            // children.
            return new ArrayList<>( (Collection<?>)value );
        }
        if( value instanceof Object[] ) {
            return Arrays.asList( (Object[])value );
        }
        return Collections.emptyList();
    }
}
