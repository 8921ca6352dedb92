/*
 * Shows each list element as "title (id)" by calling its public getTitle() and getId() through
 * reflection, and falls back to toString() when either method is absent or fails. Only the label
 * text changes; the inherited renderer still draws selection and focus.
 */
package ru.seltevo.bgbilling.client.common.list.renderer;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Элемент списка как "название (код)" по его методам getTitle() и getId(); элемент без них
 * показывается через toString().
 */
public class TitleIdListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected,
                                                   boolean cellHasFocus ) {
        // Passes the computed string instead of the element, so the default renderer uses it as
        // the label text.
        return super.getListCellRendererComponent( list, text( value ), index, isSelected, cellHasFocus );
    }

    private static String text( Object value ) {
        if( value == null ) {
            return "";
        }
        try {
            // getMethod finds only public methods, inherited ones included; if either is missing,
            // NoSuchMethodException goes to the catch below, as does a wrapped exception from
            // invoke.
            Method title = value.getClass().getMethod( "getTitle" );
            Method id = value.getClass().getMethod( "getId" );
            title.setAccessible( true );
            id.setAccessible( true );
            // For example, title "Main" and id 5 give "Main (5)"; a null title gives "null (5)".
            return title.invoke( value ) + " (" + id.invoke( value ) + ")";
        }
        catch( ReflectiveOperationException e ) {
            return value.toString();
        }
    }
}
