/*
 * A table model over a list of row objects, with columns declared by the subclass in
 * `initColumns`. `columns()` builds the column list lazily, and every column query goes through
 * it. Cell values come by reflection from a getter, is-getter or field named after the column
 * identifier, and edits go back through a matching public setter. The model has no selection of
 * its own: it finds the JTable listening to it and converts between view and model indexes, so
 * sorting does not break the row lookups.
 */
package ru.seltevo.common.client.table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import ru.seltevo.common.model.Id;

/**
 * Модель таблицы из объектов-строк. Столбцы объявляются в initColumns() (вызывается при первом
 * обращении и в reinitColumns()); значение ячейки - свойство строки с именем идентификатора
 * столбца, если getValue или getValueAt не переопределены. Выделение берётся у таблицы, которая
 * показывает модель.
 */
public abstract class BGTableModel<T> extends AbstractTableModel {

    /**
     * Описание столбца; ширина -1 - не задана.
     */
    public static class Column {
        public final String title;
        public final Class<?> columnClass;
        public final int width;
        public final int minWidth;
        public final int maxWidth;
        /**
         * The property name read and written by reflection. With null, the cell shows the row
         * object itself and edits are ignored.
         */
        public final String identifier;
        public final boolean sortable;
        public final boolean editable;
        public final TableCellRenderer renderer;

        Column( String title, Class<?> columnClass, int width, int minWidth, int maxWidth, String identifier, boolean sortable,
                boolean editable, TableCellRenderer renderer ) {
            this.title = title;
            this.columnClass = columnClass;
            this.width = width;
            this.minWidth = minWidth;
            this.maxWidth = maxWidth;
            this.identifier = identifier;
            this.sortable = sortable;
            this.editable = editable;
            this.renderer = renderer;
        }
    }

    protected final String tableId;
    /**
     * Null means not built yet. `columns()` and `reinitColumns` rely on this.
     */
    private List<Column> columns;
    private List<T> rows = new ArrayList<>();

    public BGTableModel( String tableId ) {
        this.tableId = tableId;
    }

    protected abstract void initColumns();

    private List<Column> columns() {
        if( columns == null ) {
            // The list exists before `initColumns` runs, so the `addColumn` calls inside it append
            // to this list.
            columns = new ArrayList<>();
            initColumns();
        }
        return columns;
    }

    protected void addColumnId() {
        // The "ID" column is 60 pixels wide, between 40 and 80, and read through `getId`, `isId`
        // or a field `id`.
        addColumn( "ID", 60, 40, 80, "id", true );
    }

    protected void addColumn( String title, int width, int minWidth, int maxWidth, String identifier, boolean sortable ) {
        addColumn( title, Object.class, width, minWidth, maxWidth, identifier, sortable, false, null );
    }

    protected void addColumn( String title, int width, int minWidth, int maxWidth, String identifier, boolean sortable,
                              TableCellRenderer renderer ) {
        addColumn( title, Object.class, width, minWidth, maxWidth, identifier, sortable, false, renderer );
    }

    protected void addColumn( String title, Class<?> columnClass, int width, int minWidth, int maxWidth, String identifier,
                              boolean sortable ) {
        addColumn( title, columnClass, width, minWidth, maxWidth, identifier, sortable, false, null );
    }

    protected void addColumn( String title, Class<?> columnClass, int width, int minWidth, int maxWidth, String identifier,
                              boolean sortable, boolean editable, TableCellRenderer renderer ) {
        // If a column is added this way before the first column query, `columns()` later finds the
        // list non-null and does not run `initColumns`.
        if( columns == null ) {
            columns = new ArrayList<>();
        }
        columns.add( new Column( title, columnClass, width, minWidth, maxWidth, identifier, sortable, editable, renderer ) );
    }

    /**
     * Пересоздаёт столбцы через initColumns().
     */
    public void reinitColumns() {
        // Setting the list to null makes `columns()` call `initColumns` again. The structure event
        // lets a JTable that builds columns from the model recreate them.
        columns = null;
        columns();
        fireTableStructureChanged();
    }

    public Column getColumn( int column ) {
        return columns().get( column );
    }

    public String getIdentifier( int column ) {
        return getColumn( column ).identifier;
    }

    @Override
    public int getColumnCount() {
        return columns().size();
    }

    @Override
    public String getColumnName( int column ) {
        return getColumn( column ).title;
    }

    @Override
    public Class<?> getColumnClass( int column ) {
        return getColumn( column ).columnClass;
    }

    @Override
    public boolean isCellEditable( int row, int column ) {
        return getColumn( column ).editable;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt( int row, int column ) {
        try {
            // Any failure, such as a missing property, is printed and the cell shows null.
            return getValueAt( rows.get( row ), column );
        }
        catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    public Object getValueAt( T row, int column ) throws Exception {
        // A subclass can override either this or `getValue` to compute a column instead of reading
        // a property.
        return getValue( row, column );
    }

    /**
     * Свойство строки с именем идентификатора столбца (getX(), isX() или поле x); без
     * идентификатора - сама строка.
     */
    public Object getValue( T row, int column ) throws Exception {
        String name = getIdentifier( column );
        if( name == null || row == null ) {
            return row;
        }
        // Identifier "name" gives `getName`, `isName` and field `name`. The identifier must be
        // non-empty.
        String suffix = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
        // Walks from the row's class up to Object. Each class is tried in order: getter,
        // is-getter, then field. A declared member of a subclass wins over its parent's, and
        // private members are found too.
        for( Class<?> type = row.getClass(); type != null; type = type.getSuperclass() ) {
            for( String methodName : new String[] { "get" + suffix, "is" + suffix } ) {
                try {
                    Method method = type.getDeclaredMethod( methodName );
                    method.setAccessible( true );
                    return method.invoke( row );
                }
                catch( NoSuchMethodException e ) {
                    // ищем дальше
                }
            }
            try {
                Field field = type.getDeclaredField( name );
                field.setAccessible( true );
                return field.get( row );
            }
            catch( NoSuchFieldException e ) {
                // ищем в родительском классе
            }
        }
        // Reached when no class in the chain has the property. `getValueAt(int, int)` turns this
        // into an empty cell.
        throw new NoSuchFieldException( row.getClass().getName() + "." + name );
    }

    /**
     * Правленое значение ячейки записывается в свойство строки с именем идентификатора столбца
     * (метод setX с параметром типа значения).
     */
    @Override
    public void setValueAt( Object value, int row, int column ) {
        String name = getIdentifier( column );
        T item = rows.get( row );
        // A column without identifier, or a null row, takes no edit.
        if( name == null || item == null ) {
            return;
        }
        String setter = "set" + Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
        // Only public methods are searched. `isInstance` is false for a null value and for
        // primitive parameter types, so such setters are never called and no event is fired.
        for( Method method : item.getClass().getMethods() ) {
            if( method.getName().equals( setter ) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance( value ) ) {
                try {
                    method.invoke( item, value );
                }
                catch( ReflectiveOperationException e ) {
                    e.printStackTrace();
                }
                // Fired even if the invoke threw.
                fireTableCellUpdated( row, column );
                return;
            }
        }
    }

    public List<T> getRows() {
        // The model's live list is returned. Changes made through it fire no table events.
        return rows;
    }

    public void setData( List<T> data ) {
        // Copied so the caller's list and the model do not share changes. Null gives an empty
        // table.
        rows = data == null ? new ArrayList<>() : new ArrayList<>( data );
        fireTableDataChanged();
    }

    /**
     * Таблица, которая показывает модель (она подписана на её события).
     */
    private JTable getTable() {
        // JTable subscribes to its model's events, so the first JTable listener found is the one
        // used for selection.
        for( TableModelListener listener : getTableModelListeners() ) {
            if( listener instanceof JTable ) {
                return (JTable)listener;
            }
        }
        return null;
    }

    public T getSelectedRow() {
        JTable table = getTable();
        int index = table == null ? -1 : table.getSelectedRow();
        // The selected index is in view order, which a sorter may change, so it is converted to a
        // model index before indexing `rows`.
        return index < 0 ? null : rows.get( table.convertRowIndexToModel( index ) );
    }

    public Optional<T> optSelectedRow() {
        return Optional.ofNullable( getSelectedRow() );
    }

    public List<T> getSelectedRows() {
        List<T> result = new ArrayList<>();
        JTable table = getTable();
        if( table != null ) {
            for( int index : table.getSelectedRows() ) {
                result.add( rows.get( table.convertRowIndexToModel( index ) ) );
            }
        }
        return result;
    }

    /**
     * Выделяет строку row в таблице и прокручивает к ней.
     */
    public void setSelectedRow( T row ) {
        JTable table = getTable();
        // `indexOf` matches by equals. The model index is then converted to the view position
        // before selecting and scrolling.
        int index = rows.indexOf( row );
        if( table != null && index >= 0 ) {
            int viewIndex = table.convertRowIndexToView( index );
            table.setRowSelectionInterval( viewIndex, viewIndex );
            table.scrollRectToVisible( table.getCellRect( viewIndex, 0, true ) );
        }
    }

    /**
     * Выделяет строки (наследники Id) с кодами ids.
     */
    public void setSelectedRows( Set<Integer> ids ) {
        JTable table = getTable();
        if( table != null ) {
            table.clearSelection();
            for( int i = 0; i < rows.size(); i++ ) {
                // Rows that are not Id are never selected, and `ids` must be non-null.
                if( rows.get( i ) instanceof Id && ids.contains( ((Id)rows.get( i )).getId() ) ) {
                    int index = table.convertRowIndexToView( i );
                    table.addRowSelectionInterval( index, index );
                }
            }
        }
    }

    public void deleteRows() {
        rows.clear();
        fireTableDataChanged();
    }

    public void deleteSelectedRows() {
        List<T> selected = getSelectedRows();
        // Matches by identity, so a row that is equal to a selected one but is a different object
        // stays.
        rows.removeIf( row -> selected.stream().anyMatch( s -> s == row ) );
        fireTableDataChanged();
    }
}
