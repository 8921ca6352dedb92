package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Всплывающая подсказка с ошибкой под полем ввода.
 */
public class BGToolTip extends JToolTip {

    /** Сколько миллисекунд подсказка видна. */
    private static final int SHOW_TIME = 4000;

    /** Свойство поля, в котором хранится его открытая подсказка. */
    private static final String POPUP_PROPERTY = BGToolTip.class.getName();

    private BGToolTip( JComponent component, String message ) {
        setComponent( component );
        setTipText( message );
        // Light red background and dark red text mark the tip as an error.
        setBackground( new Color( 255, 228, 225 ) );
        setForeground( new Color( 160, 0, 0 ) );
    }

    /**
     * Показывает сообщение об ошибке под компонентом и переводит на него фокус. Если компонент
     * не на экране, сообщение показывается диалогом.
     */
    public static void showErrorMessage( JComponent component, String message ) {
        // getLocationOnScreen below needs the component on screen, so otherwise a dialog is used.
        if( component == null || !component.isShowing() ) {
            ClientUtils.showErrorMessageDialog( message );
            return;
        }

        // A previous tip on the same component is closed, so each field shows at most one.
        hide( component );

        BGToolTip tip = new BGToolTip( component, message );
        Point point = component.getLocationOnScreen();
        // Screen coordinates just under the component's bottom left corner.
        Popup popup = PopupFactory.getSharedInstance().getPopup( component, tip, point.x, point.y + component.getHeight() );
        // Stored so that a later call, the timer or a click can find and close it.
        component.putClientProperty( POPUP_PROPERTY, popup );
        popup.show();

        // When the tip has already been replaced or closed, hide() sees a different popup and does
        // nothing.
        Timer timer = new Timer( SHOW_TIME, e -> hide( component, popup ) );
        timer.setRepeats( false );
        timer.start();
        tip.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                // A click closes the tip early and stops the timer.
                timer.stop();
                hide( component, popup );
            }
        } );

        component.requestFocusInWindow();
    }

    private static void hide( JComponent component ) {
        if( component.getClientProperty( POPUP_PROPERTY ) instanceof Popup popup ) {
            hide( component, popup );
        }
    }

    /**
     * Скрывает подсказку, если она ещё открыта: повторное скрытие вернуло бы одно окно
     * в кэш PopupFactory дважды.
     */
    private static void hide( JComponent component, Popup popup ) {
        if( component.getClientProperty( POPUP_PROPERTY ) == popup ) {
            component.putClientProperty( POPUP_PROPERTY, null );
            popup.hide();
        }
    }
}
