package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.HashMap;
import java.util.Map;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Параметры запроса таблицы сервера по именам.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class BGUTableParams {

    private Map<String, String> params = new HashMap<>();

    public String get( String name ) {
        return params.get( name );
    }

    public BGUTableParams addParam( String name, String value ) {
        params.put( name, value );
        return this;
    }
}
