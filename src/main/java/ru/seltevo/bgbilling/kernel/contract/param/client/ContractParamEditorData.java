package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Что правит диалог параметра: параметр договора (сохраняется сразу), параметр нового договора
 * (значение остаётся в value) или параметр объекта договора.
 */
public class ContractParamEditorData {

    /**
     * Decides how an editor's doApply stores the result.
     */
    public enum EntityType {
        CONTRACT_PARAMETER,
        NEW_CONTRACT_PARAMETER,
        OBJECT_PARAMETER
    }

    public String parameterTitle;
    /** Значение параметра; null - ещё не загружено (или не задано). */
    public Object value;
    public ClientContext clientContext;
    public int contractId;
    public int parameterId;
    /**
     * The constructor does not set this, so it stays 0 unless assigned afterwards.
     */
    public int objectId;
    public EntityType entityType;

    public ContractParamEditorData( ClientContext clientContext, int contractId, int parameterId, String parameterTitle,
                                    EntityType entityType ) {
        this.clientContext = clientContext;
        this.contractId = contractId;
        this.parameterId = parameterId;
        this.parameterTitle = parameterTitle;
        this.entityType = entityType;
    }

    /**
     * Returns what the editor left in value, such as the address for a new contract.
     */
    public Object getValue() {
        return value;
    }
}
