package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.UUID;

import ru.seltevo.bgbilling.client.common.BGUTable;

/**
 * Кнопки таблицы банковских реквизитов: добавить пустую строку (с новым uuid), удалить выбранную.
 */
public class ParamBankToolBar
    extends ParamRowToolBar<ParamBankData> {

    public ParamBankToolBar( BGUTable table, ParamBankTableModel model ) {
        // Each added row gets a new random UUID string. BIK, bank and both accounts start empty.
        super( table, model, () -> new ParamBankData( UUID.randomUUID().toString(), "", "", "", "" ) );
    }
}
