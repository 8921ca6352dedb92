/*
 * Builds a toolbar of standard edit buttons from fixed command, title and icon triples.
 * setDefaultButtons and setToolBar both clear the bar and rebuild it through addButton, which
 * turns SEPARATOR into a separator and every other entry into a button whose action command is the
 * entry's command string. All buttons pass their events to the one listener field, which is read
 * when a button is clicked, so it can be set before or after the buttons exist. compact only
 * changes buttons that are already on the bar, so it has to run after they are added.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель стандартных кнопок редактирования (добавить, изменить, удалить, обновить, импорт,
 * экспорт). Нажатие кнопки передаёт слушателю событие с командой кнопки
 * ({@link ButtonData#getName()}).
 */
public class BGDialogToolBar extends BGToolBar {

    /**
     * Стандартные кнопки: команда, название и значок.
     */
    public enum ButtonData {
        NEW_ITEM( "newItem", "Добавить", "add" ),
        EDIT_ITEM( "editItem", "Редактировать", "edit" ),
        DELETE_ITEM( "deleteItem", "Удалить", "delete" ),
        /**
         * The null title and icon of SEPARATOR are never read, because addButton adds a separator
         * and returns before it uses them.
         */
        SEPARATOR( "separator", null, null ),
        REFRESH( "refresh", "Обновить", "refresh" ),
        /**
         * IMPORT and EXPORT have no icon, so their buttons show only their title.
         */
        IMPORT( "import", "Импорт", null ),
        EXPORT( "export", "Экспорт", null );

        private final String name;
        private final String title;
        private final String icon;

        ButtonData( String name, String title, String icon ) {
            this.name = name;
            this.title = title;
            this.icon = icon;
        }

        /**
         * Команда кнопки.
         */
        public String getName() {
            return name;
        }

        /**
         * Кнопка по её команде.
         */
        public static ButtonData of( String name ) {
            // Matching is exact and case-sensitive, and a null name matches nothing, so it ends in
            // the exception below rather than returning null.
            for( ButtonData data : values() ) {
                if( data.name.equals( name ) ) {
                    return data;
                }
            }
            // For example, "NewItem" fails here because it differs in case from "newItem".
            throw new IllegalArgumentException( "Неизвестная команда панели: " + name );
        }
    }

    /**
     * Shared by every button on the bar; while it is null, clicks are ignored.
     */
    private ActionListener listener;

    public BGDialogToolBar() {
        // Passing true asks BGToolBar to show action names next to their icons.
        super( true );
    }

    /**
     * Слушатель, которому кнопки панели передают свои команды.
     */
    public void setActionListener( ActionListener listener ) {
        this.listener = listener;
    }

    /**
     * Ставит слушателя и заменяет кнопки панели на данные; без кнопок - добавить, изменить, удалить.
     */
    public void setDefaultButtons( ActionListener listener, ButtonData... buttons ) {
        this.listener = listener;
        // A call with no buttons passes an empty array, not null, so this is where the three
        // defaults come in.
        if( buttons.length == 0 ) {
            buttons = new ButtonData[] { ButtonData.NEW_ITEM, ButtonData.EDIT_ITEM, ButtonData.DELETE_ITEM };
        }
        // Clearing first makes repeated calls replace the buttons instead of adding more.
        removeAll();
        for( ButtonData data : buttons ) {
            addButton( data );
        }
        // The components changed, possibly on a bar that is already shown, so layout and painting
        // have to be redone.
        revalidate();
        repaint();
    }

    /**
     * Заменяет кнопки панели на кнопки с данными командами, например "newItem", "separator".
     */
    public void setToolBar( String[] commands ) {
        removeAll();
        for( String command : commands ) {
            // An unknown command throws after removeAll, so the bar keeps only the buttons added
            // before that command.
            addButton( ButtonData.of( command ) );
        }
        revalidate();
        repaint();
    }

    /**
     * Сжимает панель: у кнопок со значком остаётся только значок, название уходит в подсказку.
     */
    public void compact() {
        for( Component component : getComponents() ) {
            // Separators and other components that are not buttons are skipped.
            if( component instanceof AbstractButton button ) {
                button.setMargin( new Insets( 1, 1, 1, 1 ) );
                button.setFocusable( false );
                // A button without an icon keeps its text, so only the tighter margin and focus
                // change apply to IMPORT and EXPORT.
                if( button.getIcon() == null ) {
                    continue;
                }
                // A button driven by an Action gets its text from that action, so the text is
                // hidden with setHideActionText instead of being cleared; buttons made by
                // addButton have no Action and take the else branch.
                Action action = button.getAction();
                if( action != null ) {
                    // An existing tooltip is kept; buttons from addButton already use their title
                    // as the tooltip.
                    if( button.getToolTipText() == null ) {
                        button.setToolTipText( (String)action.getValue( Action.NAME ) );
                    }
                    button.setHideActionText( true );
                }
                else {
                    if( button.getToolTipText() == null ) {
                        button.setToolTipText( button.getText() );
                    }
                    button.setText( null );
                }
            }
        }
        revalidate();
        repaint();
    }

    private void addButton( ButtonData data ) {
        if( data == ButtonData.SEPARATOR ) {
            addSeparator();
            return;
        }
        BGButton button = new BGButton( data.title );
        if( data.icon != null ) {
            Icon icon = ClientUtils.getIcon( data.icon );
            button.setIcon( icon );
        }
        button.setToolTipText( data.title );
        // The listener receives the enum command here, which it can read with getActionCommand and
        // map back with ButtonData.of.
        button.setActionCommand( data.name );
        // слушатель берётся в момент нажатия: setActionListener может прийти позже
        button.addActionListener( e -> {
            if( listener != null ) {
                listener.actionPerformed( e );
            }
        } );
        add( button );
    }
}
