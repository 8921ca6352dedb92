package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Таблица телефонов с правкой в ячейках: номер и комментарий.
 */
public class ParamPhoneTableModel
    extends AbstractTableModel {

    private static final String[] COLUMNS = { "Телефон", "Комментарий" };

    private final List<ParamPhoneData> rows = new ArrayList<>();

    public void addRow( ParamPhoneData row ) {
        rows.add( row );
        fireTableRowsInserted( rows.size() - 1, rows.size() - 1 );
    }

    public void deleteRow( int row ) {
        rows.remove( row );
        fireTableRowsDeleted( row, row );
    }

    public void deleteRows() {
        rows.clear();
        fireTableDataChanged();
    }

    public List<ParamPhoneData> getRows() {
        return rows;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName( int column ) {
        return COLUMNS[column];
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
        ParamPhoneData data = rows.get( row );
        return column == 0 ? data.getPhone() : data.getComment();
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        ParamPhoneData data = rows.get( row );
        String text = value == null ? "" : value.toString();
        if( column == 0 ) {
            data.setPhone( text );
        }
        else {
            data.setComment( text );
        }
        fireTableCellUpdated( row, column );
    }
}
