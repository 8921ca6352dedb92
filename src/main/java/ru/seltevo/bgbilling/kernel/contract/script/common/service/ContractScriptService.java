package ru.seltevo.bgbilling.kernel.contract.script.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;

/**
 * Скрипты поведения, назначенные договорам.
 */
@WebService
public interface ContractScriptService {

    /**
     * Скрипты договора по дате начала периода.
     */
    public List<ContractScript> contractScriptList( int contractId ) throws BGException;

    /**
     * Назначает скрипт (код меньше 1) или изменяет назначение.
     */
    public void contractScriptUpdate( ContractScript script ) throws BGException;

    /**
     * Deletes one assignment by its own id, not by contract or script.
     */
    public void contractScriptDelete( int id ) throws BGException;
}
