package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;

/**
 * Метки договоров.
 */
@WebService
public interface ContractLabelService {

    /**
     * Метки под меткой parentId (-1 - все метки верхнего уровня) с их дочерними метками; при
     * flat - все эти метки одним списком, без вложенности.
     */
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean flat ) throws BGException;
}
