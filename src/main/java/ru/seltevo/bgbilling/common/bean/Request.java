package ru.seltevo.bgbilling.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Запрос XML-действия: модуль, действие и параметры.
 */
public class Request {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Request setModule( String module ) {
        return setAttribute( "module", module );
    }

    public Request setAction( String action ) {
        return setAttribute( "action", action );
    }

    public Request setAttribute( String name, Object value ) {
        attributes.put( name, value == null ? null : String.valueOf( value ) );
        return this;
    }

    public String getAttribute( String name ) {
        return attributes.get( name );
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
