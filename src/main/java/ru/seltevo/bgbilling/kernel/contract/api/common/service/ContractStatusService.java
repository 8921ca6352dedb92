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
     * Статусы по коду (all сейчас не меняет список: отдаются все статусы).
     */
    public List<Status> getStatusList( boolean all ) throws BGException;
}
