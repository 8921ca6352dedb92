/*
 * Base Swing table model over a list of row objects. Subclasses map a column index to a field
 * through getValue and setValue, while this class owns the list, fires the change events and turns
 * every edit into text. Every cell is editable and reports String as its class unless a subclass
 * overrides it.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Таблица строк параметра с правкой текста в каждой ячейке.
 */
public abstract class ParamRowTableModel<T>
    extends AbstractTableModel {

    /**
     * Column titles: their length fixes getColumnCount, so subclasses must handle column indexes 0
     * to length-1.
     */
    private final String[] columns;
    /**
     * Row index in the model equals position in this list.
     */
    private final List<T> rows = new ArrayList<>();

    protected ParamRowTableModel( String... columns ) {
        this.columns = columns;
    }

    protected abstract String getValue( T data, int column );

    protected abstract void setValue( T data, int column, String text );

    public void addRow( T row ) {
        rows.add( row );
        // The event names the new last index; for example, two rows plus one added gives rows
        // 2..2.
        fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
    }

    public void deleteRow( int row ) {
        // The index is a model index, not a view index; a bad index makes List.remove throw before
        // any event fires.
        rows.remove( row );
        fireTableRowsDeleted( row, row );
    }

    public void deleteRows() {
        rows.clear();
        // A full data-changed event, since every row is gone at once.
        fireTableDataChanged();
    }

    public List<T> getRows() {
        // Returns the live list itself, so changes made through it fire no table events.
        return rows;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName( int column ) {
        return columns[column];
    }

    @Override
    public Class<?> getColumnClass( int column ) {
        return String.class;
    }

    @Override
    public boolean isCellEditable( int row, int column ) {
        return true;
    }

    @Override
    public Object getValueAt( int row, int column ) {
        return getValue( rows.get( row ), column );
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        // Null becomes "", so subclasses never receive null text; the cell event fires only after
        // the field is set.
        setValue( rows.get( row ), column, value == null ? "" : value.toString() );
        fireTableCellUpdated( row, column );
    }
}
