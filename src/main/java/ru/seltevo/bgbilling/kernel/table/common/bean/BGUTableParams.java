/*
 * Request bean for a source table, serialized through its fields. Its setters return this, so a
 * request can be built in one chained expression. Besides the contract, period and page, it
 * carries free-form string values under keys, which table classes read with get.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.HashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Параметры запроса строк таблицы-источника: договор, период, страница и прочие значения по
 * ключам.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class BGUTableParams {

    private int contractId;
    private Period period;
    private Page page;
    /**
     * One value per key: setting the same key again replaces the previous value. get returns null
     * for a key that was never set.
     */
    private Map<String, String> values = new HashMap<>();

    public int getContractId() {
        return contractId;
    }

    public BGUTableParams setContractId( int contractId ) {
        this.contractId = contractId;
        return this;
    }

    public Period getPeriod() {
        return period;
    }

    public BGUTableParams setPeriod( Period period ) {
        this.period = period;
        return this;
    }

    public Page getPage() {
        return page;
    }

    public BGUTableParams setPage( Page page ) {
        this.page = page;
        return this;
    }

    /**
     * Значение по ключу, либо null.
     */
    public String get( String key ) {
        return values.get( key );
    }

    public BGUTableParams set( String key, String value ) {
        values.put( key, value );
        return this;
    }

    /**
     * Same effect as set, kept as a second name for the same operation.
     */
    public BGUTableParams addParam( String key, String value ) {
        return set( key, value );
    }
}
