/*
 * Plain holder for one contract's data, with getters and setters that do no checks. Any value,
 * including null dates, is stored as given.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

/**
 * Договор: номер (title), комментарий, период действия (dateTo null - бессрочно), тип лица
 * (personType: 0 - физическое, 1 - юридическое) и домен.
 */
public class Contract {

    private int id;
    private String title;
    /**
     * Starts as an empty string rather than null, so a new contract has a comment of "" until one
     * is set.
     */
    private String comment = "";
    private Date dateFrom;
    private Date dateTo;
    /**
     * Defaults to 0, so a new contract is a natural person until changed.
     */
    private int personType;
    private int domainId;

    public Contract() {
    }

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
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

    public int getPersonType() {
        return personType;
    }

    public void setPersonType( int personType ) {
        this.personType = personType;
    }

    public int getDomainId() {
        return domainId;
    }

    public void setDomainId( int domainId ) {
        this.domainId = domainId;
    }
}
