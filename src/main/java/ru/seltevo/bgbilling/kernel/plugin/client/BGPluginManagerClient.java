package ru.seltevo.bgbilling.kernel.plugin.client;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Плагины клиента и их расширения. Установки плагинов в клиенте нет, поэтому список расширений
 * пуст.
 */
public class BGPluginManagerClient {

    /**
     * One shared instance, created when the class loads.
     */
    private static final BGPluginManagerClient MANAGER = new BGPluginManagerClient();

    /**
     * Nothing in this class adds to the list, so getExtensions always returns an empty list.
     */
    private final List<BGPlugInElement> extensions = new ArrayList<>();

    public static BGPluginManagerClient getManager() {
        return MANAGER;
    }

    /**
     * Расширения точки point (полное имя класса, который их показывает).
     *
     * @param enabledOnly только включённые
     */
    public List<BGPlugInElement> getExtensions( String point, boolean enabledOnly ) {
        List<BGPlugInElement> result = new ArrayList<>();
        for( BGPlugInElement extension : extensions ) {
            // point must match exactly, and a null point matches nothing. With enabledOnly false,
            // disabled extensions are returned too.
            if( extension.getPoint().equals( point ) && (!enabledOnly || extension.isEnabled()) ) {
                result.add( extension );
            }
        }
        return result;
    }
}
