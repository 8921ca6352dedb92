/*
 * Holds the settings of a contract pattern, with id and title inherited from IdTitle. Each field
 * is a plain getter and setter pair with no checks. The field initializers give a freshly built
 * pattern its defaults.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблон договора: общие настройки, с которыми создаётся договор, и настройки мастера.
 */
public class ContractPattern
    extends IdTitle {

    private boolean hidden;
    private int namePatternId;
    private int daysToLive;
    /**
     * Starts at BigDecimal.ZERO rather than null, so a new pattern never returns null here.
     * setClosesumma(null) still replaces it with null.
     */
    private BigDecimal closesumma = BigDecimal.ZERO;
    /**
     * Defaults to "off". The setter accepts any string.
     */
    private String limitMode = "off";
    private int fc;
    private int mode;
    private int status;
    private int domainId;
    private int patternId;
    private int paramsGroupId;
    /**
     * Starts at -1 on a new pattern, unlike the other ids, which start at 0.
     */
    private int webMenuId = -1;
    /**
     * Reads "basic" until set.
     */
    private String patternMode = "basic";
    /**
     * An empty string, not null, until set. The same holds for masterTariffMode.
     */
    private String masterHandlerClass = "";
    /**
     * The getter returns this list itself, not a copy, so adding ids through it changes the
     * pattern. The setter keeps the caller's list the same way, and null is stored as is.
     */
    private List<Integer> masterRequiredParameterIds = new ArrayList<>();
    private List<Integer> masterOptionalParameterIds = new ArrayList<>();
    private String masterTariffMode = "";
    /**
     * Starts empty and is shared with callers in the same way as the parameter id lists.
     */
    private List<Integer> tariffGroupList = new ArrayList<>();

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    public int getNamePatternId() {
        return namePatternId;
    }

    public void setNamePatternId( int namePatternId ) {
        this.namePatternId = namePatternId;
    }

    public int getDaysToLive() {
        return daysToLive;
    }

    public void setDaysToLive( int daysToLive ) {
        this.daysToLive = daysToLive;
    }

    public BigDecimal getClosesumma() {
        return closesumma;
    }

    public void setClosesumma( BigDecimal closesumma ) {
        this.closesumma = closesumma;
    }

    public String getLimitMode() {
        return limitMode;
    }

    public void setLimitMode( String limitMode ) {
        this.limitMode = limitMode;
    }

    public int getFc() {
        return fc;
    }

    public void setFc( int fc ) {
        this.fc = fc;
    }

    public int getMode() {
        return mode;
    }

    public void setMode( int mode ) {
        this.mode = mode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    public int getDomainId() {
        return domainId;
    }

    public void setDomainId( int domainId ) {
        this.domainId = domainId;
    }

    public int getPatternId() {
        return patternId;
    }

    public void setPatternId( int patternId ) {
        this.patternId = patternId;
    }

    public int getParamsGroupId() {
        return paramsGroupId;
    }

    public void setParamsGroupId( int paramsGroupId ) {
        this.paramsGroupId = paramsGroupId;
    }

    public int getWebMenuId() {
        return webMenuId;
    }

    public void setWebMenuId( int webMenuId ) {
        this.webMenuId = webMenuId;
    }

    public String getPatternMode() {
        return patternMode;
    }

    public void setPatternMode( String patternMode ) {
        this.patternMode = patternMode;
    }

    public String getMasterHandlerClass() {
        return masterHandlerClass;
    }

    public void setMasterHandlerClass( String masterHandlerClass ) {
        this.masterHandlerClass = masterHandlerClass;
    }

    public List<Integer> getMasterRequiredParameterIds() {
        return masterRequiredParameterIds;
    }

    public void setMasterRequiredParameterIds( List<Integer> masterRequiredParameterIds ) {
        this.masterRequiredParameterIds = masterRequiredParameterIds;
    }

    public List<Integer> getMasterOptionalParameterIds() {
        return masterOptionalParameterIds;
    }

    public void setMasterOptionalParameterIds( List<Integer> masterOptionalParameterIds ) {
        this.masterOptionalParameterIds = masterOptionalParameterIds;
    }

    public String getMasterTariffMode() {
        return masterTariffMode;
    }

    public void setMasterTariffMode( String masterTariffMode ) {
        this.masterTariffMode = masterTariffMode;
    }

    public List<Integer> getTariffGroupList() {
        return tariffGroupList;
    }

    public void setTariffGroupList( List<Integer> tariffGroupList ) {
        this.tariffGroupList = tariffGroupList;
    }
}
