/*
 * Holds one assignment of a behaviour script to a contract for a period; it is filled by the DAO,
 * saved by it, and passed through the web service, where FIELD access makes JAXB serialize the
 * fields directly instead of the getters.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.model.Period;

/**
 * Скрипт поведения, назначенный договору на период; script - название скрипта.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class ContractScript {

    /**
     * An id below 1 marks an assignment not yet stored, which the DAO inserts instead of updating.
     */
    private int id;
    private int contractId;
    private int scriptId;
    private String script;
    private Period period;
    /**
     * Starts as an empty string so a new object has a comment; the setter may still store null,
     * which the DAO writes as an empty string.
     */
    private String comment = "";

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

    public int getScriptId() {
        return scriptId;
    }

    public void setScriptId( int scriptId ) {
        this.scriptId = scriptId;
    }

    public String getScript() {
        return script;
    }

    public void setScript( String script ) {
        this.script = script;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod( Period period ) {
        this.period = period;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }
}
