package ru.seltevo.common.client;

import javax.swing.JButton;

/**
 * Кнопки "OK" (команда "ok") и "Отмена" (команда "cancel").
 */
public class BGButtonPanelOkCancel extends BGButtonPanel {

    public BGButtonPanelOkCancel() {
        super( new ButtonItem[] { new ButtonItem( "ok", "OK" ), new ButtonItem( "cancel", "Отмена" ) } );
    }

    public JButton getButtonOk() {
        // Relies on the "ok" command set in the constructor.
        return getButton( "ok" );
    }
}
