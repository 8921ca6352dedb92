package ru.seltevo.bgbilling.client.common;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Рамка с заголовком для групп полей.
 */
public class BGTitleBorder extends TitledBorder {

    public BGTitleBorder( String title ) {
        // An etched line with the title drawn on it.
        super( BorderFactory.createEtchedBorder(), title );
    }
}
