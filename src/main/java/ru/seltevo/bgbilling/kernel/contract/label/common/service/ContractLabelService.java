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
     * Метки по названию: вложенные в parentId (-1 - все метки); recursive - и вложенные в них.
     */
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean recursive ) throws BGException;
}
