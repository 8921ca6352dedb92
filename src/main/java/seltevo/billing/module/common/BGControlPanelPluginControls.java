package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Место для элементов управления из подключаемых модулей. Модуль объявляет реализацию
 * {@link PluginControl} в META-INF/services (java.util.ServiceLoader); панель берёт те, чей ключ
 * совпадает с её ключом. Без подключённых элементов панель скрыта, а invokeBeforeAction
 * разрешает действие.
 */
public class BGControlPanelPluginControls extends JPanel {

    private final List<PluginControl> controls = new ArrayList<>();

    /**
     * @param key ключ места, обычно имя класса владельца
     * @param panel панель владельца
     * @param params параметры, которые владелец передаёт элементам
     */
    public BGControlPanelPluginControls( String key, JPanel panel, Object[] params ) {
        super( new GridBagLayout() );
        // Only providers whose key equals this panel's key are used, and key must not be null.
        for( PluginControl control : ServiceLoader.load( PluginControl.class ) ) {
            if( key.equals( control.getKey() ) ) {
                try {
                    JComponent component = control.init( panel, params );
                    if( component != null ) {
                        add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                                                                GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                    }
                    // A control is kept even when init returns no component, so it still receives
                    // setData and beforeAction.
                    controls.add( control );
                }
                catch( Exception e ) {
                    // A failed init is shown to the user, and that control is not kept. Loading
                    // continues with the rest.
                    ClientUtils.showErrorMessageDialog( e );
                }
            }
        }
        // Only added components count here, so controls that returned null leave the panel hidden.
        setVisible( getComponentCount() > 0 );
    }

    /**
     * Сообщает элементам, что данные владельца изменились.
     */
    public void invokeSetData() {
        for( PluginControl control : controls ) {
            try {
                // Each failure is reported on its own, and the remaining controls are still
                // notified.
                control.setData();
            }
            catch( Exception e ) {
                ClientUtils.showErrorMessageDialog( e );
            }
        }
    }

    /**
     * Спрашивает элементы перед действием владельца.
     *
     * @param standard элемент сбрасывает флаг, если выполняет действие сам вместо владельца
     * @return false, если какой-либо элемент запретил действие
     */
    public boolean invokeBeforeAction( AtomicBoolean standard ) throws Exception {
        // The first false stops the loop, so later controls are not asked. Exceptions go to the
        // caller, unlike in invokeSetData. With no controls the result is true.
        for( PluginControl control : controls ) {
            if( !control.beforeAction( standard ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Элемент управления подключаемого модуля.
     */
    public interface PluginControl {

        /** Ключ места, в которое встраивается элемент. */
        String getKey();

        /** Строит элемент; null, если показывать нечего. */
        JComponent init( JPanel panel, Object[] params ) throws Exception;

        /**
         * Called from invokeSetData whenever the owner's data changes.
         */
        void setData() throws Exception;

        /**
         * Return false to forbid the owner's action. Clear standard when the control has done the
         * action itself.
         */
        boolean beforeAction( AtomicBoolean standard ) throws Exception;
    }
}
