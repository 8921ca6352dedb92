/*
 * Holds the fields shared by successful and failed logon records; LogonManager fills them from the
 * dt and ip columns and from its contractId argument.
 */
package seltevo.billing.server.contract.logon;

import java.util.Date;

/**
 * Попытка входа в веб-кабинет договора: время и адрес, с которого входили.
 */
public abstract class ContractLogonBase {

    /**
     * Copied from the search argument rather than read from the row.
     */
    private int contractId;
    private Date dateTime;
    private String remoteIP;

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime( Date dateTime ) {
        this.dateTime = dateTime;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP( String remoteIP ) {
        this.remoteIP = remoteIP;
    }
}
