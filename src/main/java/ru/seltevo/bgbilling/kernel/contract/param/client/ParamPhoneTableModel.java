package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Таблица телефонов с правкой в ячейках: номер и комментарий.
 */
public class ParamPhoneTableModel
    extends ParamRowTableModel<ParamPhoneData> {

    public ParamPhoneTableModel() {
        super( "Телефон", "Комментарий" );
    }

    /**
     * Номер - String, комментарий - Object: редактор, заданный для класса столбца номера, правит
     * только номер.
     */
    @Override
    public Class<?> getColumnClass( int column ) {
        return column == 0 ? String.class : Object.class;
    }

    @Override
    protected String getValue( ParamPhoneData data, int column ) {
        // Column 0 is the number. Any other index is the comment.
        return column == 0 ? data.getPhone() : data.getComment();
    }

    @Override
    protected void setValue( ParamPhoneData data, int column, String text ) {
        if( column == 0 ) {
            data.setPhone( text );
        }
        else {
            data.setComment( text );
        }
    }
}
