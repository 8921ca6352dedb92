/*
 * Builds a horizontal row of buttons from descriptions and keeps each button under its command, so
 * listeners and lookups work by command string. A null description becomes glue that pushes later
 * buttons to the right, and a 5-pixel strut goes before every button except the first.
 */
package ru.seltevo.common.client;

import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Ряд кнопок, построенный по описаниям ButtonItem. Каждая кнопка сообщает слушателям свою
 * команду (ActionEvent.getActionCommand()). Элемент null в описании - растяжка между кнопками.
 */
public class BGButtonPanel extends JPanel {

    /**
     * Описание кнопки: команда и надпись.
     */
    public static class ButtonItem {
        public final String command;
        public final String title;

        public ButtonItem( String command, String title ) {
            this.command = command;
            this.title = title;
        }
    }

    public static final ButtonItem PRINT_M = new ButtonItem( "print", "Печать" );
    public static final ButtonItem SAVE_M = new ButtonItem( "save", "Сохранить" );
    public static final ButtonItem EMAIL_M = new ButtonItem( "email", "Отправить по e-mail" );

    private final Map<String, JButton> buttons = new LinkedHashMap<>();

    public BGButtonPanel( ButtonItem[] items ) {
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
        for( ButtonItem item : items ) {
            if( item == null ) {
                add( Box.createHorizontalGlue() );
                continue;
            }
            JButton button = new JButton( item.title );
            button.setActionCommand( item.command );
            // Checking the map rather than the component count means glue is not counted as a
            // button: reset, glue, ok yields glue and then a strut before ok.
            if( !buttons.isEmpty() ) {
                add( Box.createHorizontalStrut( 5 ) );
            }
            add( button );
            // A repeated command replaces the map entry, so the earlier button stays visible but
            // is reached by neither getButton nor addActionListener.
            buttons.put( item.command, button );
        }
    }

    /**
     * Слушатель нажатий всех кнопок панели.
     */
    public void addActionListener( ActionListener listener ) {
        // Each call adds the listener again, so adding it twice makes every click report twice.
        buttons.values().forEach( button -> button.addActionListener( listener ) );
    }

    /**
     * Кнопка с командой command или null.
     */
    public JButton getButton( String command ) {
        return buttons.get( command );
    }
}
