/*
 * Adapts any node type T that has public getChildren() and getId() methods to a Swing TreeModel.
 * The tree's structure is read again through reflection on every call instead of being cached.
 * Check marks are stored as a set of integer node codes, so nodes that share a code share one
 * mark, and marks outlive a change of root. setRoot notifies listeners with treeStructureChanged,
 * but toggle and setChecked fire no event, so the view must repaint itself after changing marks.
 */
package ru.seltevo.common.client.tree;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Модель дерева с флажками над узлами типа T. Дочерние узлы, код и название берутся у узла его
 * методами getChildren() (список, коллекция или массив, null - нет детей), getId() и getTitle().
 * Отметки хранятся кодами узлов.
 */
public class BGCheckTreeModel<T> implements TreeModel {

    protected final String id;
    private final Class<T> type;
    /**
     * Each Method handle is looked up once against the class passed in, and then invoked on every
     * node.
     */
    private final Method childrenMethod;
    private final Method idMethod;
    private final Method titleMethod;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Holds codes rather than node objects, so it may contain codes that match no node in the
     * current tree.
     */
    private final Set<Integer> checked = new HashSet<>();
    private T root;

    public BGCheckTreeModel( String id, Class<T> type ) {
        this.id = id;
        this.type = type;
        try {
            childrenMethod = type.getMethod( "getChildren" );
            idMethod = type.getMethod( "getId" );
        }
        catch( NoSuchMethodException e ) {
            // Construction fails at once if either required method is missing, so later reflective
            // calls can assume both exist.
            throw new IllegalArgumentException( "Узел дерева " + type.getName() + " должен иметь getChildren() и getId()", e );
        }
        // getTitle is optional: when it is absent, titleMethod stays null and getTitle falls back
        // to String.valueOf(node).
        Method title = null;
        try {
            title = type.getMethod( "getTitle" );
        }
        catch( NoSuchMethodException e ) {
            // название узла - toString()
        }
        titleMethod = title;
    }

    /**
     * Значок узла; по умолчанию без значка.
     */
    public Icon getIcon( T value ) {
        return null;
    }

    void setRoot( T root ) {
        this.root = root;
        // The event path is the root alone. With a null root, the event carries no path.
        TreeModelEvent event = new TreeModelEvent( this, root == null ? null : new Object[] { root } );
        for( TreeModelListener listener : listeners.getListeners( TreeModelListener.class ) ) {
            listener.treeStructureChanged( event );
        }
    }

    int getId( Object node ) {
        // getId must return a Number. A null result fails with NullPointerException and any other
        // type fails with ClassCastException.
        return ((Number)invoke( idMethod, node )).intValue();
    }

    String getTitle( Object node ) {
        Object title = titleMethod == null ? null : invoke( titleMethod, node );
        return title == null ? String.valueOf( node ) : title.toString();
    }

    boolean isChecked( Object node ) {
        return checked.contains( getId( node ) );
    }

    void toggle( Object node ) {
        int nodeId = getId( node );
        // remove returns false when the code is absent, so one call both clears an existing mark
        // and detects that a new one must be added.
        if( !checked.remove( nodeId ) ) {
            checked.add( nodeId );
        }
    }

    void setChecked( Collection<Integer> ids ) {
        // Replaces every mark. A null collection simply clears them all.
        checked.clear();
        if( ids != null ) {
            checked.addAll( ids );
        }
    }

    /**
     * Коды отмеченных узлов, которые есть в дереве.
     */
    Set<Integer> getChecked() {
        Set<Integer> result = new HashSet<>();
        if( root != null ) {
            // Only codes met while walking the tree are returned. For example, with checked {3, 7}
            // and only node 3 present, the result is {3}. The walk recurses once per level, so the
            // children must not lead back to an ancestor.
            collectChecked( root, result );
        }
        return result;
    }

    private void collectChecked( Object node, Set<Integer> result ) {
        if( isChecked( node ) ) {
            result.add( getId( node ) );
        }
        for( Object child : children( node ) ) {
            collectChecked( child, result );
        }
    }

    private List<?> children( Object node ) {
        Object value = invoke( childrenMethod, node );
        if( value instanceof Collection ) {
            // The node's own collection is copied, never returned. Any other return value,
            // including null, counts as no children.
            return new ArrayList<>( (Collection<?>)value );
        }
        if( value instanceof Object[] ) {
            return Arrays.asList( (Object[])value );
        }
        return Collections.emptyList();
    }

    private Object invoke( Method method, Object node ) {
        try {
            // type.cast throws ClassCastException for a node that is not a T. Reflective failures,
            // including an exception thrown by the getter, are wrapped in IllegalStateException.
            return method.invoke( type.cast( node ) );
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public T getRoot() {
        return root;
    }

    @Override
    public Object getChild( Object parent, int index ) {
        // getChildren is re-invoked on every call, so the index must be valid against its current
        // result, or get throws IndexOutOfBoundsException.
        return children( parent ).get( index );
    }

    @Override
    public int getChildCount( Object parent ) {
        return children( parent ).size();
    }

    @Override
    public boolean isLeaf( Object node ) {
        return children( node ).isEmpty();
    }

    @Override
    public void valueForPathChanged( TreePath path, Object newValue ) {
    }

    @Override
    public int getIndexOfChild( Object parent, Object child ) {
        if( parent == null || child == null ) {
            return -1;
        }
        List<?> children = children( parent );
        for( int i = 0; i < children.size(); i++ ) {
            // Compares by identity, not equals, so this only works when getChildren returns the
            // same instances on each call.
            if( children.get( i ) == child ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addTreeModelListener( TreeModelListener listener ) {
        listeners.add( TreeModelListener.class, listener );
    }

    @Override
    public void removeTreeModelListener( TreeModelListener listener ) {
        listeners.remove( TreeModelListener.class, listener );
    }
}
