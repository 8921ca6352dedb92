/*
 * Helpers that wrap Swing components in panels and scroll panes, fix their sizes, and wire user
 * input to panel or editor commands. All `handleEdit` overloads end in `handle`, which adds a left
 * double-click listener through `handleLDMouseClicked` and an Enter key listener to the table.
 * Each call adds new listeners, so two registrations on one table run the command twice per
 * gesture. The remaining methods build tool bars from a panel's action map, pass only selection
 * events from a combo box to a handler, and ask the user to confirm a delete.
 */
package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;

/**
 * Общие приёмы построения интерфейса.
 */
public final class BGSwingUtilites {

    /**
     * Only static helpers, so no instances are made.
     */
    private BGSwingUtilites() {
    }

    /**
     * Only the scroll pane gets the fixed preferred size, and the wrapped component keeps its own
     * size. When that size is larger, the viewport scrolls.
     */
    public static JScrollPane wrapScrollPane( JComponent component, int width, int height ) {
        JScrollPane scrollPane = new JScrollPane( component );
        scrollPane.setPreferredSize( new Dimension( width, height ) );
        return scrollPane;
    }

    /**
     * Панель с рамкой-заголовком title вокруг component.
     */
    public static JPanel wrapBorder( JComponent component, String title ) {
        JPanel panel = wrapPanel( component );
        panel.setBorder( new BGTitleBorder( title ) );
        return panel;
    }

    /**
     * Adds a five-pixel margin on every side of the component.
     */
    public static JPanel wrapEmptyBorder( JComponent component ) {
        JPanel panel = wrapPanel( component );
        panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        return panel;
    }

    /**
     * The component sits in the BorderLayout centre, so it stretches to fill the panel.
     * `wrapBorder` and `wrapEmptyBorder` build on this.
     */
    public static JPanel wrapPanel( JComponent component ) {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( component, BorderLayout.CENTER );
        return panel;
    }

    /**
     * Preferred and minimum size are set to the same value, while the maximum is left alone. The
     * component is returned with its own type, so the call can sit inside an expression.
     */
    public static <C extends JComponent> C setDimension( C component, int width, int height ) {
        Dimension size = new Dimension( width, height );
        component.setPreferredSize( size );
        component.setMinimumSize( size );
        return component;
    }

    /**
     * Двойной щелчок или Enter в таблице выполняют команду "edit" панели.
     */
    public static void handleEdit( JTable table, AbstractBGUPanel panel ) {
        handleEdit( table, panel, "edit" );
    }

    /**
     * The command string goes unchanged to `panel.performAction`, for example "edit" from the
     * first overload.
     */
    public static void handleEdit( JTable table, AbstractBGUPanel panel, String command ) {
        handle( table, () -> panel.performAction( command ) );
    }

    /**
     * То же для команды "prefix.edit".
     */
    public static void handleEdit( String prefix, JTable table, AbstractBGUPanel panel ) {
        // For example, prefix "tariff" gives the command "tariff.edit".
        handleEdit( table, panel, prefix + ".edit" );
    }

    public static void handleEdit( JTable table, BGEditor editor ) {
        handle( table, () -> editor.performAction( "edit" ) );
    }

    /**
     * Enter is consumed before the table's own key bindings run, so JTable's default move to the
     * next row does not happen and the row being edited stays selected.
     */
    private static void handle( JTable table, Runnable edit ) {
        handleLDMouseClicked( table, e -> edit.run() );
        table.addKeyListener( new KeyAdapter() {

            @Override
            public void keyPressed( KeyEvent e ) {
                if( e.getKeyCode() == KeyEvent.VK_ENTER ) {
                    e.consume();
                    edit.run();
                }
            }
        } );
    }

    /**
     * Двойной щелчок левой кнопкой по component.
     */
    public static void handleLDMouseClicked( JComponent component, Consumer<MouseEvent> handler ) {
        component.addMouseListener( new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e ) {
                // An exact click count of 2 means a triple click does not fire the handler a
                // second time.
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) ) {
                    handler.accept( e );
                }
            }
        } );
    }

    /**
     * Кнопки панели инструментов из всех действий панели в порядке их регистрации.
     */
    public static void buildToolBar( JToolBar toolBar, AbstractBGUPanel panel ) {
        buildToolBar( toolBar, panel, null );
    }

    /**
     * То же из действий с командами "prefix.*".
     */
    public static void buildToolBar( JToolBar toolBar, AbstractBGUPanel panel, String prefix ) {
        // `ActionMap.keys()` lists only this map's own entries, not its parent's, and can return
        // null when nothing is bound. The loop then uses an empty array.
        Object[] commands = panel.getActionMap().keys();
        for( Object command : commands == null ? new Object[0] : commands ) {
            // The dot is part of the match, so prefix "a" takes "a.edit" but not "ab.edit". Keys
            // are compared through `String.valueOf`.
            if( prefix == null || String.valueOf( command ).startsWith( prefix + "." ) ) {
                toolBar.add( panel.getActionMap().get( command ) );
            }
        }
    }

    /**
     * Вызывает handler при выборе значения в списке.
     */
    public static void comboBoxSelectKeyValue( JComboBox<KeyValue> comboBox, Consumer<ItemEvent> handler ) {
        // A change of choice fires DESELECTED for the old item and SELECTED for the new one. The
        // filter passes one call per change to the handler.
        comboBox.addItemListener( e -> {
            if( e.getStateChange() == ItemEvent.SELECTED ) {
                handler.accept( e );
            }
        } );
    }

    public static boolean confirmDelete( String what ) {
        return ClientUtils.confirmDelete( what );
    }

    public static boolean confirmDelete( String what, Object item ) {
        // `what` must be non-null. For example, "tariff" with item 5 gives "tariff 5", and an
        // empty `what` gives just "5".
        return ClientUtils.confirmDelete( what + (what.isEmpty() ? "" : " ") + item );
    }
}
