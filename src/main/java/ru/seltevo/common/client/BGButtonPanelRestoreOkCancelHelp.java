package ru.seltevo.common.client;

/**
 * Кнопка "Восстановить" (команда "reset") слева и кнопки "OK" ("ok"), "Отмена" ("cancel"),
 * "Справка" ("help") справа.
 */
public class BGButtonPanelRestoreOkCancelHelp extends BGButtonPanel {

    public BGButtonPanelRestoreOkCancelHelp() {
        // The null item becomes glue, which keeps the reset button at the left edge and the other
        // three at the right.
        super( new ButtonItem[] { new ButtonItem( "reset", "Восстановить" ), null, new ButtonItem( "ok", "OK" ),
                                  new ButtonItem( "cancel", "Отмена" ), new ButtonItem( "help", "Справка" ) } );
    }
}
