package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Разделитель панелей без рамки, с начальным положением разделителя.
 */
public class BGSplitPaneNoBorder extends JSplitPane {

    /**
     * @param orientation {@link JSplitPane#HORIZONTAL_SPLIT} или {@link JSplitPane#VERTICAL_SPLIT}
     * @param divider положение разделителя в точках
     */
    public BGSplitPaneNoBorder( int orientation, Component left, Component right, long divider ) {
        super( orientation, true, left, right );
        setDividerLocation( (int)divider );
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // рамку ставит оформление, поэтому убираем её после каждой смены оформления
        setBorder( null );
        if( getUI() instanceof BasicSplitPaneUI ui ) {
            ui.getDivider().setBorder( null );
        }
    }
}
