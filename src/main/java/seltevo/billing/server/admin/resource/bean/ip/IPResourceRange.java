/*
 * Extends Resource with an address range from ip1 to ip2, held as long values, and the id of the
 * item the range is tied to; it has only getters and setters.
 */
package seltevo.billing.server.admin.resource.bean.ip;

import seltevo.billing.server.admin.resource.bean.Resource;

/**
 * Диапазон IP-адресов ip1-ip2; itemId - сервис, которому выделена занятая часть диапазона.
 */
public class IPResourceRange extends Resource {

    private long ip1;
    private long ip2;
    private int itemId;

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

    public int getItemId() {
        return itemId;
    }

    public void setItemId( int itemId ) {
        this.itemId = itemId;
    }
}
