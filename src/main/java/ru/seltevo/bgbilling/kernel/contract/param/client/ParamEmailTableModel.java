package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Таблица адресов e-mail с правкой в ячейках: адрес и имя. Когда заполняется последняя строка,
 * под ней появляется новая пустая.
 */
public class ParamEmailTableModel
    extends ParamRowTableModel<ParamEmailData> {

    public ParamEmailTableModel() {
        super( "E-mail", "Имя" );
    }

    @Override
    protected String getValue( ParamEmailData data, int column ) {
        return column == 0 ? data.getEmail() : data.getName();
    }

    @Override
    protected void setValue( ParamEmailData data, int column, String text ) {
        if( column == 0 ) {
            data.setEmail( text );
        }
        else {
            data.setName( text );
        }
    }

    @Override
    public void setValueAt( Object value, int row, int column ) {
        // The value is stored and the cell update fired before the check, so the new row is
        // appended after the edit is committed.
        super.setValueAt( value, row, column );
        // Only a non-blank value typed into the last row appends a blank row. Clearing a cell or
        // editing an earlier row adds nothing.
        if( row == getRows().size() - 1 && value != null && !value.toString().isBlank() ) {
            addRow( new ParamEmailData( "", "" ) );
        }
    }
}
