/*
 * A label that shows its text in a bold variant of its current font.
 */
package ru.seltevo.common.client;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Заголовок: надпись полужирным шрифтом.
 */
public class BGTitleLabel extends JLabel {

    public BGTitleLabel( String text ) {
        super( text );
        setFont( getFont().deriveFont( Font.BOLD ) );
    }
}
