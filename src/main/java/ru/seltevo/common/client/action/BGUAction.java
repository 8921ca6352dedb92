package ru.seltevo.common.client.action;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Действие с командой, надписью и значком; надпись служит и подсказкой кнопки панели
 * инструментов. Наследник определяет actionPerformed.
 */
public abstract class BGUAction extends AbstractAction {

    public BGUAction( String command, String title, Icon icon ) {
        super( title, icon );
        // Buttons built from this action report the command through
        // ActionEvent.getActionCommand().
        putValue( ACTION_COMMAND_KEY, command );
        // Swing shows SHORT_DESCRIPTION as the tooltip of buttons created from the action.
        putValue( SHORT_DESCRIPTION, title );
    }
}
