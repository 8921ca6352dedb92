package ru.seltevo.bgbilling.common.bean;

import org.json.JSONObject;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Передаёт JSONObject через веб-сервис его текстом; ставится на метод или параметр интерфейса
 * сервиса (@XmlJavaTypeAdapter).
 */
public class JSONObjectAdapter
    extends XmlAdapter<String, JSONObject> {

    @Override
    public JSONObject unmarshal( String value ) {
        return value == null ? null : new JSONObject( value );
    }

    @Override
    public String marshal( JSONObject value ) {
        return value == null ? null : value.toString();
    }
}
