/*
 * Lays out a label and a control in one GridBag row: the label keeps its preferred width with a
 * 5-pixel gap, and the control takes all extra width through weightx 1 and horizontal fill.
 * setLabelFor ties the label to the control for mnemonics and accessibility.
 */
package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Подпись и элемент управления в одной строке; элемент занимает оставшуюся ширину.
 */
public class BGLabeledControl extends JPanel {

    public BGLabeledControl( JComponent control, String label ) {
        super( new GridBagLayout() );
        JLabel title = new JLabel( label );
        title.setLabelFor( control );
        add( title, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        add( control, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                              new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }
}
