package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Элемент выпадающего списка: код, название и дополнительные свойства. В списке показывается
 * название.
 */
public class ComboBoxItem {

    private final Object object;
    private final String title;
    /**
     * Extra values attached by callers. get returns null for a key that was never put.
     */
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * @param object код элемента, хранится как есть
     * @param title название
     */
    public ComboBoxItem( Object object, String title ) {
        this.object = object;
        this.title = title;
    }

    /**
     * Целый код хранится строкой: getObject() вернёт, например, "5".
     */
    public ComboBoxItem( int id, String title ) {
        // getObject() returns the string "5" here, so comparing it with the Integer 5 gives false.
        this( String.valueOf( id ), title );
    }

    public Object getObject() {
        return object;
    }

    public void put( String key, Object value ) {
        properties.put( key, value );
    }

    public Object get( String key ) {
        return properties.get( key );
    }

    @Override
    public String toString() {
        // This text is what the combo box shows for the item.
        return title;
    }
}
