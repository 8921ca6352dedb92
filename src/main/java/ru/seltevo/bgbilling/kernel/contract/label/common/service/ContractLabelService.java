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
     * Метки, вложенные в parentId (-1 - все метки); withCount пока не меняет список.
     */
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean withCount ) throws BGException;
}
