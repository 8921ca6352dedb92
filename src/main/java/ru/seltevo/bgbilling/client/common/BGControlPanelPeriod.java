package ru.seltevo.bgbilling.client.common;

/**
 * Период в рамке с заголовком "Период".
 */
public class BGControlPanelPeriod extends BGControlPanelPeriodNoB {

    public BGControlPanelPeriod() {
        super();
        // Adds only the border; the fields and behaviour come from BGControlPanelPeriodNoB.
        setBorder( new BGTitleBorder( " Период " ) );
    }
}
