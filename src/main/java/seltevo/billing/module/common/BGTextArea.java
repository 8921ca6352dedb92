/*
 * JTextArea whose two constructors pass straight through to the matching JTextArea ones.
 */
package seltevo.billing.module.common;

import javax.swing.JTextArea;

/**
 * Многострочное поле ввода.
 */
public class BGTextArea extends JTextArea {

    public BGTextArea() {
        super();
    }

    public BGTextArea( int rows, int columns ) {
        super( rows, columns );
    }
}
