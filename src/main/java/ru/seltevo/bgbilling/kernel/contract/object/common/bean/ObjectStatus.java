/*
 * Holds one status period of an object; ObjectStatusEditor's table reads the title, dates and
 * comment by property name.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

/**
 * Период статуса объекта договора: статус, его название, период и комментарий.
 */
public class ObjectStatus {

    /**
     * Not shown in the table; title carries the status name instead.
     */
    private int statusId;
    private String title;
    private Date dateFrom;
    private Date dateTo;
    private String comment;

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId( int statusId ) {
        this.statusId = statusId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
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

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }
}
