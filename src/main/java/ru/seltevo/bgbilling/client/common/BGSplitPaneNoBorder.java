package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Разделитель панелей без рамки, с начальным положением разделителя.
 */
public class BGSplitPaneNoBorder extends JSplitPane {

    /** Размер, при котором пользователь сдвинул разделитель; при нём doLayout разделитель не двигает. */
    private Dimension draggedAt;

    /**
     * @param orientation {@link JSplitPane#HORIZONTAL_SPLIT} или {@link JSplitPane#VERTICAL_SPLIT}
     * @param divider положение разделителя в точках
     */
    public BGSplitPaneNoBorder( int orientation, Component left, Component right, long divider ) {
        super( orientation, true, left, right );
        // узкий разделитель без рамки оставляет панелям больше места
        setDividerSize( 5 );
        // The long value is narrowed to an int.
        setDividerLocation( (int)divider );
    }

    /**
     * Разделитель, за которым второй панели меньше её минимального размера, сдвигается к первой,
     * но не дальше минимального размера первой и не дальше середины. Положение, в которое
     * разделитель сдвинул пользователь, остаётся, пока размер не изменится.
     */
    @Override
    public void doLayout() {
        int room = room();
        // After a manual drag the divider is left alone until the pane's size differs from the
        // size it had at that drag.
        if( room > 0 && getLeftComponent() != null && getRightComponent() != null && !getSize().equals( draggedAt ) ) {
            Dimension first = getLeftComponent().getMinimumSize();
            Dimension second = getRightComponent().getMinimumSize();
            // For example, with a horizontal split 405 wide and divider 5, room is 400. With
            // minimums 100 and 150 this gives max(250, min(100, 200)) = 250. With a second minimum
            // of 350 it gives max(50, 100) = 100.
            int location = Math.max( room - along( second.width, second.height ), Math.min( along( first.width, first.height ), room / 2 ) );
            // The divider only ever moves toward the first panel here, never away from it.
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
            // когда наименьшие размеры панелей больше места, оформление разделитель не двигает:
            // тогда его двигает этот обработчик, от края до края
            MouseAdapter drag = new MouseAdapter() {
                // -1 means this press is left to the look and feel.
                private int offset = -1;

                @Override
                public void mousePressed( MouseEvent e ) {
                    Dimension first = getLeftComponent().getMinimumSize();
                    Dimension second = getRightComponent().getMinimumSize();
                    // fixed: the two minimum sizes together do not fit into the room.
                    boolean fixed = along( first.width, first.height ) + along( second.width, second.height ) > room();
                    // The grab point inside the divider is kept, so the divider does not jump by
                    // that offset.
                    offset = fixed ? along( e.getX(), e.getY() ) : -1;
                }

                @Override
                public void mouseDragged( MouseEvent e ) {
                    if( offset >= 0 ) {
                        Point point = SwingUtilities.convertPoint( e.getComponent(), e.getPoint(), BGSplitPaneNoBorder.this );
                        // Clamped to 0..room, from edge to edge.
                        setDividerLocation( Math.max( 0, Math.min( room(), along( point.x, point.y ) - offset ) ) );
                        // Recorded so that doLayout does not pull the divider back at this size.
                        draggedAt = getSize();
                    }
                }
            };
            ui.getDivider().addMouseListener( drag );
            ui.getDivider().addMouseMotionListener( drag );
        }
    }

    /**
     * Место для панелей вдоль разделяемой оси.
     */
    private int room() {
        // The divider's own thickness is excluded.
        return along( getWidth(), getHeight() ) - getDividerSize();
    }

    /**
     * Из ширины и высоты - размер вдоль разделяемой оси.
     */
    private int along( int width, int height ) {
        return getOrientation() == HORIZONTAL_SPLIT ? width : height;
    }
}
