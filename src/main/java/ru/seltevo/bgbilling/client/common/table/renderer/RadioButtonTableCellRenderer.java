/*
 * Draws a cell as a centered radio button that is checked for truthy values. The button takes the
 * table's enabled state and its selection or normal colors.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Логическое значение как переключатель: отмечен при true (или числе, отличном от 0, или строке
 * "true"/"1").
 */
public class RadioButtonTableCellRenderer implements TableCellRenderer {

    /**
     * One button is shared by every cell and returned each time, so each call must reset all of
     * its state.
     */
    private final JRadioButton button = new JRadioButton();

    public RadioButtonTableCellRenderer() {
        button.setHorizontalAlignment( SwingConstants.CENTER );
        // The button has to be opaque, or the background set below, selection color included,
        // would not be painted.
        button.setOpaque( true );
    }

    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                    int row, int column ) {
        boolean on;
        if( value instanceof Boolean ) {
            on = (Boolean)value;
        }
        else if( value instanceof Number ) {
            // intValue truncates, so 0.5 counts as 0 and is off, while -1 is on.
            on = ((Number)value).intValue() != 0;
        }
        else {
            // "TRUE" is accepted in any case, but "1" must match exactly, so " 1" is off.
            on = value != null && ("true".equalsIgnoreCase( value.toString() ) || "1".equals( value.toString() ));
        }
        button.setSelected( on );
        button.setEnabled( table.isEnabled() );
        button.setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
        button.setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
        return button;
    }
}
