package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;

/**
 * Статусы договоров.
 */
@WebService
public interface ContractStatusService {

    /**
     * Статусы договоров (все, при любом значении флага).
     */
    public List<Status> getStatusList( boolean flag ) throws BGException;
}
