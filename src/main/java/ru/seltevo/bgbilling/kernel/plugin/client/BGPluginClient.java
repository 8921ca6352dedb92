package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.Properties;

/**
 * Плагин клиента: его строки интерфейса по ключам.
 */
public class BGPluginClient {

    private final Properties resources;

    public BGPluginClient( Properties resources ) {
        this.resources = resources;
    }

    /**
     * Строка ресурса key, а если её нет - сам ключ.
     */
    public String getResourceString( String key ) {
        // A missing key returns the key itself, so an untranslated string shows the raw key
        // instead of null.
        return resources.getProperty( key, key );
    }
}
