package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Кнопки таблицы адресов e-mail: добавить пустую строку, удалить выбранную.
 */
public class ParamEmailToolBar
    extends ParamRowToolBar<ParamEmailData> {

    public ParamEmailToolBar( BGUTable table, ParamEmailTableModel model ) {
        // New rows start with an empty address and name. inspectionEmail skips them because the
        // address is blank.
        super( table, model, () -> new ParamEmailData( "", "" ) );
    }
}
