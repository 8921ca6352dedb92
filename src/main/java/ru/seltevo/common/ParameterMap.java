package ru.seltevo.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Параметры "ключ - значение" в порядке их появления.
 */
public class ParameterMap {

    protected final Map<String, String> values = new LinkedHashMap<>();

    /**
     * Значение ключа, а если его нет - значение по умолчанию.
     */
    public String get( String key, String def ) {
        String value = values.get( key );
        // A missing key and a key mapped to null both give def.
        return value == null ? def : value;
    }

    /**
     * Параметры, ключи которых начинаются с префикса; префикс из ключей убирается.
     */
    public ParameterMap sub( String prefix ) {
        ParameterMap result = new ParameterMap();
        for( Map.Entry<String, String> entry : values.entrySet() ) {
            if( entry.getKey().startsWith( prefix ) ) {
                // For the prefix "db.", the key "db.url" becomes "url". An empty prefix copies
                // every entry, and the original order is kept.
                result.values.put( entry.getKey().substring( prefix.length() ), entry.getValue() );
            }
        }
        return result;
    }

    public Set<Map.Entry<String, String>> entrySet() {
        // This is a read-only view that reflects later changes to values.
        return Collections.unmodifiableMap( values ).entrySet();
    }
}
