/*
 * JDialog owned by BGClient's frame. Its centring method reads getWidth and getHeight, so call it
 * after the size is set.
 */
package seltevo.billing.module.common;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JDialog;

import ru.seltevo.bgbilling.client.BGClient;

/**
 * Немодальное окно клиента, принадлежащее главному окну.
 */
public class BGDialog extends JDialog {

    public BGDialog() {
        super( BGClient.getFrame() );
    }

    /**
     * Ставит окно в середину рабочей области экрана.
     */
    public void moveWindowToCenterScreen() {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Maximum window bounds leave out taskbars; Math.max keeps an oversized dialog's corner on
        // screen.
        setLocation( screen.x + Math.max( 0, (screen.width - getWidth()) / 2 ),
                     screen.y + Math.max( 0, (screen.height - getHeight()) / 2 ) );
    }
}
