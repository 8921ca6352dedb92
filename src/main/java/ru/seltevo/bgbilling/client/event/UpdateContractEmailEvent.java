/*
 * Bus event carrying the contract id and the id of the changed parameter.
 */
package ru.seltevo.bgbilling.client.event;

/**
 * Событие шины: изменён параметр договора с адресами e-mail.
 */
public class UpdateContractEmailEvent {

    private final int contractId;
    private final int parameterId;

    public UpdateContractEmailEvent( int contractId, int parameterId ) {
        this.contractId = contractId;
        this.parameterId = parameterId;
    }

    public int getContractId() {
        return contractId;
    }

    public int getParameterId() {
        return parameterId;
    }
}
