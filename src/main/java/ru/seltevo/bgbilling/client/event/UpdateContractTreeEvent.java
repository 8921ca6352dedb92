package ru.seltevo.bgbilling.client.event;

/**
 * Событие шины: данные договора изменились, его дерево в карточке нужно обновить.
 */
public class UpdateContractTreeEvent {

    private final int moduleId;
    private final int contractId;

    /**
     * @param moduleId модуль, данные которого изменились (0 - ядро)
     * @param contractId код договора
     */
    public UpdateContractTreeEvent( int moduleId, int contractId ) {
        // The event has no setters, so its codes cannot change after creation.
        this.moduleId = moduleId;
        this.contractId = contractId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getContractId() {
        return contractId;
    }
}
