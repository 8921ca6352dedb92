package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;

/**
 * Метки договоров с флажками.
 */
public class ContractLabelTree
    extends BGUCheckList<IdTitle> {

    public void loadLabels( ContractLabelService service ) throws BGException {
        setData( service.getContractLabelTreeItemList( -1, false ) );
    }

    public void setSelectedIds( List<Integer> ids ) {
        setSelected( ids );
    }
}
