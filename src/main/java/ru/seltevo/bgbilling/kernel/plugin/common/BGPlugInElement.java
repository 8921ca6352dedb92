/*
 * Immutable holder of one plugin extension: the extension point it targets, its XML description
 * element, the owning plugin object and an enabled flag, all fixed in the constructor.
 * BGPluginManagerClient matches the point by exact equality and, when asked, skips extensions
 * whose flag is false.
 */
package ru.seltevo.bgbilling.kernel.plugin.common;

import org.w3c.dom.Element;

/**
 * Расширение плагина: точка расширения, элемент описания расширения и плагин, которому оно
 * принадлежит.
 */
public class BGPlugInElement {

    private final String point;
    private final Element element;
    private final Object plugin;
    private final boolean enabled;

    public BGPlugInElement( String point, Element element, Object plugin, boolean enabled ) {
        this.point = point;
        this.element = element;
        this.plugin = plugin;
        this.enabled = enabled;
    }

    public String getPoint() {
        return point;
    }

    public Element getElement() {
        return element;
    }

    public Object getPlugin() {
        return plugin;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
