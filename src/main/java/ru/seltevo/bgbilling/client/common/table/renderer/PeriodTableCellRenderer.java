/*
 * Centered renderer that formats a Period through TimeUtils.formatPeriod with the period's start
 * and end dates. Other values show their toString(), and null shows as empty text.
 */
package ru.seltevo.bgbilling.client.common.table.renderer;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Период как "дд.мм.гггг-дд.мм.гггг"; открытая граница остаётся пустой.
 */
public class PeriodTableCellRenderer extends DefaultTableCellRenderer {

    public PeriodTableCellRenderer() {
        setHorizontalAlignment( SwingConstants.CENTER );
    }

    @Override
    protected void setValue( Object value ) {
        if( value instanceof Period ) {
            Period period = (Period)value;
            setText( TimeUtils.formatPeriod( period.getDateFrom(), period.getDateTo() ) );
        }
        else {
            setText( value == null ? "" : value.toString() );
        }
    }
}
