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
     * Метки по названию, отмеченные (selected), если они есть у договора contractId (-1 - без
     * договора); onlySelected - только метки договора.
     */
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int contractId, boolean onlySelected ) throws BGException;
}
