package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;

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
        // узкий разделитель без рамки оставляет панелям больше места
        setDividerSize( 5 );
        setDividerLocation( (int)divider );
    }

    /**
     * Разделитель, за которым второй панели меньше её минимального размера, сдвигается к первой,
     * но не дальше минимального размера первой и не дальше середины.
     */
    @Override
    public void doLayout() {
        boolean horizontal = getOrientation() == HORIZONTAL_SPLIT;
        int room = (horizontal ? getWidth() : getHeight()) - getDividerSize();
        if( room > 0 && getLeftComponent() != null && getRightComponent() != null ) {
            Dimension first = getLeftComponent().getMinimumSize();
            Dimension second = getRightComponent().getMinimumSize();
            int location = Math.max( room - (horizontal ? second.width : second.height),
                                     Math.min( horizontal ? first.width : first.height, room / 2 ) );
            if( location < getDividerLocation() ) {
                setDividerLocation( location );
            }
        }
        super.doLayout();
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
