/*
 * A JButton subclass whose constructors only pass their arguments through to JButton.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JButton;

/**
 * Кнопка клиента.
 */
public class BGButton extends JButton {

    public BGButton() {
        super();
    }

    public BGButton( String text ) {
        super( text );
    }
}
