package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Таблица банковских реквизитов с правкой в ячейках: БИК, банк, расчётный и корреспондентский
 * счета.
 */
public class ParamBankTableModel
    extends AbstractTableModel {

    private static final String[] COLUMNS = { "БИК", "Банк", "Расчётный счёт", "Корр. счёт" };

    private final List<ParamBankData> rows = new ArrayList<>();

    public void addRow( ParamBankData row ) {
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

    public List<ParamBankData> getRows() {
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
        ParamBankData data = rows.get( row );
        return switch( column ) {
            case 0 -> data.getBik();
            case 1 -> data.getName();
            case 2 -> data.getAccountR();
            default -> data.getAccountC();
        };
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        ParamBankData data = rows.get( row );
        String text = value == null ? "" : value.toString();
        switch( column ) {
            case 0 -> data.setBik( text );
            case 1 -> data.setName( text );
            case 2 -> data.setAccountR( text );
            default -> data.setAccountC( text );
        }
        fireTableCellUpdated( row, column );
    }
}
