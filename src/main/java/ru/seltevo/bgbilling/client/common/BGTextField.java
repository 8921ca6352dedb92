package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;

/**
 * Текстовое поле клиента.
 */
public class BGTextField extends JTextField {

    public BGTextField() {
        super();
    }

    /**
     * @param columns ширина поля в символах
     */
    public BGTextField( int columns ) {
        // Columns set the preferred width; 0 lets the width follow the text.
        super( columns );
    }
}
