package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Кнопки таблицы телефонов: добавить пустую строку, удалить выбранную.
 */
public class ParamPhoneToolBar
    extends ParamRowToolBar<ParamPhoneData> {

    public ParamPhoneToolBar( BGUTable table, ParamPhoneTableModel model ) {
        // New rows start with an empty number and comment.
        super( table, model, () -> new ParamPhoneData( "", "" ) );
    }
}
