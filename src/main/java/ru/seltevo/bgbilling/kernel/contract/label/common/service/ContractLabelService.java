package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Метки договоров.
 */
@WebService
public interface ContractLabelService {

    /**
     * Метки договоров по порядку (флаги договора и отметки не используются).
     */
    public List<IdTitle> getContractLabelTreeItemList( int contractId, boolean flag ) throws BGException;
}
