package ru.seltevo.common.model;

import org.json.JSONObject;

/**
 * Строка таблицы в виде JSON-объекта.
 */
public class RowData {

    private final JSONObject json;

    public RowData( JSONObject json ) {
        this.json = json;
    }

    /**
     * @param json текст JSON-объекта
     */
    public RowData( String json ) {
        // Malformed text throws JSONException from org.json.
        this( new JSONObject( json ) );
    }

    public JSONObject getJson() {
        return json;
    }
}
