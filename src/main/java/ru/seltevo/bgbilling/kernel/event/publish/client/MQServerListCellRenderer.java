/*
 * Shows each MQServer in a Swing list as [id] title (url), for example [3] Main (address). Any
 * other value, null included, goes unchanged to the default renderer, which still handles
 * selection colours and focus.
 */
package ru.seltevo.bgbilling.kernel.event.publish.client;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;

/**
 * Сервер MQ в списке: код, название и адрес.
 */
public class MQServerListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
        Object text = value;
        if( value instanceof MQServer ) {
            MQServer server = (MQServer)value;
            // A null title or url prints as the word null.
            text = "[" + server.getId() + "] " + server.getTitle() + " (" + server.getUrl() + ")";
        }
        return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
    }
}
