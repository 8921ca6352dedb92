/*
 * Holds one contract object: IdTitle supplies the id and title, and the type and date range sit in
 * plain fields. ContractObjectEditor's columns read these by property name, and its new-object
 * dialog fills them.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Объект договора: тип, название и период.
 */
public class ContractObject
    extends IdTitle {

    /**
     * typeId is what the new-object dialog sets; typeTitle is what the list shows.
     */
    private int typeId;
    private String typeTitle;
    private Date dateFrom;
    private Date dateTo;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId( int typeId ) {
        this.typeId = typeId;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle( String typeTitle ) {
        this.typeTitle = typeTitle;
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
}
