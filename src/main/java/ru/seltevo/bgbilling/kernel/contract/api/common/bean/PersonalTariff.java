/*
 * Carries one personal tariff of a contract between service calls as a plain mutable bean with a
 * getter and setter per field. title, titleWeb and config start as empty strings, so their getters
 * return "" rather than null until a setter passes null; date1 and date2 start as null, and every
 * int field starts at 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Calendar;

/**
 * Персональный тариф договора: название, название в личном кабинете, позиция, период,
 * конфигурация и своё дерево тарифа.
 */
public class PersonalTariff {

    /**
     * Stays 0 until set; ContractTariffService says an id of 0 in its update calls means a new
     * tariff.
     */
    private int id;
    private int contractId;
    private String title = "";
    private String titleWeb = "";
    private int pos;
    /**
     * Both period ends are null until set, and nothing here keeps date1 before date2.
     */
    private Calendar date1;
    private Calendar date2;
    private String config = "";
    private int treeId;

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getTitleWeb() {
        return titleWeb;
    }

    public void setTitleWeb( String titleWeb ) {
        this.titleWeb = titleWeb;
    }

    public int getPos() {
        return pos;
    }

    public void setPos( int pos ) {
        this.pos = pos;
    }

    public Calendar getDate1() {
        return date1;
    }

    /**
     * The Calendar is stored as passed, so a caller that later changes that Calendar also changes
     * this tariff's period.
     */
    public void setDate1( Calendar date1 ) {
        this.date1 = date1;
    }

    public Calendar getDate2() {
        return date2;
    }

    public void setDate2( Calendar date2 ) {
        this.date2 = date2;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig( String config ) {
        this.config = config;
    }

    public int getTreeId() {
        return treeId;
    }

    public void setTreeId( int treeId ) {
        this.treeId = treeId;
    }
}
