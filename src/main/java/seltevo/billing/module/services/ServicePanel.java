package seltevo.billing.module.services;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Основа панели услуг модуля для объекта договора (класс &lt;пакет клиента модуля&gt;.ServicePropertiesPanel
 * с конструктором без аргументов): контекст модуля, договор, модуль и объект, кнопки модуля в
 * панели инструментов редактора объекта; команды кнопок приходят в actionPerformed.
 */
public class ServicePanel
    extends JPanel
    implements ActionListener {

    /** Контекст модуля; при создании панели - контекст, положенный редактором (ClientContext.push). */
    protected ClientContext context = ClientContext.current();
    /**
     * The ids stay 0 until init is called.
     */
    protected int contractId;
    protected int moduleId;
    protected int objectId;

    public ClientContext getContext() {
        return context;
    }

    public void setContext( ClientContext context ) {
        this.context = context;
    }

    public void init( int contractId, int moduleId, int objectId ) {
        this.contractId = contractId;
        this.moduleId = moduleId;
        this.objectId = objectId;
    }

    /**
     * Заполняет панель инструментов модуля своими кнопками; без своих кнопок панель пуста.
     */
    public void initModuleToollBar( BGDialogToolBar toolBar ) {
        // Removing components does not refresh a visible toolbar, so revalidate and repaint
        // follow.
        toolBar.removeAll();
        toolBar.revalidate();
        toolBar.repaint();
    }

    public void setData() throws Exception {
    }

    /**
     * Загружает данные, показывая ошибку пользователю.
     */
    public void trySetData() {
        // For callers that cannot throw checked exceptions, such as event listeners.
        try {
            setData();
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Commands are ignored by default.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
    }
}
