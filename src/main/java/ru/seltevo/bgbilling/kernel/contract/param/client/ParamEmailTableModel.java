package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Таблица адресов e-mail с правкой в ячейках: адрес и имя. Когда заполняется последняя строка,
 * под ней появляется новая пустая.
 */
public class ParamEmailTableModel
    extends AbstractTableModel {

    private static final String[] COLUMNS = { "E-mail", "Имя" };

    private final List<ParamEmailData> rows = new ArrayList<>();

    public void addRow( ParamEmailData row ) {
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

    public List<ParamEmailData> getRows() {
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
        ParamEmailData data = rows.get( row );
        return column == 0 ? data.getEmail() : data.getName();
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        ParamEmailData data = rows.get( row );
        String text = value == null ? "" : value.toString();
        if( column == 0 ) {
            data.setEmail( text );
        }
        else {
            data.setName( text );
        }
        fireTableCellUpdated( row, column );
        if( row == rows.size() - 1 && !text.isBlank() ) {
            addRow( new ParamEmailData( "", "" ) );
        }
    }
}
