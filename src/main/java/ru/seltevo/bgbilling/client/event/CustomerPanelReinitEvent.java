package ru.seltevo.bgbilling.client.event;

/**
 * Событие шины: панель контрагента договора нужно построить заново.
 */
public class CustomerPanelReinitEvent {

    private final int contractId;

    /**
     * Holds only the contract code; it is fixed at creation.
     */
    public CustomerPanelReinitEvent( int contractId ) {
        this.contractId = contractId;
    }

    public int getContractId() {
        return contractId;
    }
}
