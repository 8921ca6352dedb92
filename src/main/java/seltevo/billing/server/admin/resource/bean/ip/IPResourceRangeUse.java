/*
 * Bean for one use of an IP range: the resource and item, the contract with its title and comment,
 * the period from dateFrom to dateTo and the address bounds ip1 to ip2. It does not extend
 * Resource, so it refers to its resource only through resourceId. It has only getters and setters
 * and performs no validation.
 */
package seltevo.billing.server.admin.resource.bean.ip;

import java.util.Date;

/**
 * Использование части IP-диапазона договором в период.
 */
public class IPResourceRangeUse {

    /**
     * Id of the Resource this use belongs to; nothing here checks that such a resource exists.
     */
    private int resourceId;
    private int itemId;
    private int contractId;
    /**
     * Title and comment are held as plain strings next to contractId, and the bean does nothing to
     * keep them matching the contract.
     */
    private String contractTitle;
    private String contractComment;
    private Date dateFrom;
    private Date dateTo;
    private long ip1;
    private long ip2;

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId( int resourceId ) {
        this.resourceId = resourceId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId( int itemId ) {
        this.itemId = itemId;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle( String contractTitle ) {
        this.contractTitle = contractTitle;
    }

    public String getContractComment() {
        return contractComment;
    }

    public void setContractComment( String contractComment ) {
        this.contractComment = contractComment;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom ) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo( Date dateTo ) {
        this.dateTo = dateTo;
    }

    public long getIp1() {
        return ip1;
    }

    public void setIp1( long ip1 ) {
        this.ip1 = ip1;
    }

    public long getIp2() {
        return ip2;
    }

    public void setIp2( long ip2 ) {
        this.ip2 = ip2;
    }
}
