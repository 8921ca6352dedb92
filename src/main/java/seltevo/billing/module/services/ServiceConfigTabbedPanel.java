package seltevo.billing.module.services;

import java.util.function.Supplier;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Вкладка настроек экземпляра модуля; панель инструментов главного окна вызывает у неё setData,
 * newItem, editItem и deleteItem. Создаётся методом create в контексте модуля, который поэтому
 * доступен уже в инициализаторах полей наследника и вложенных панелей.
 */
public class ServiceConfigTabbedPanel extends BGPanel implements AbstractTabPanel {

    public ServiceConfigTabbedPanel() {
        // Without a creation context, init is skipped and the panel is left without a module.
        ClientContext context = BGUPanel.getCreationContext();
        if( context != null ) {
            init( context.getModule(), context.getModuleId() );
        }
    }

    /**
     * Создаёт вкладку в контексте модуля context и загружает её данные.
     */
    public static <P extends ServiceConfigTabbedPanel> P create( ClientContext context, Supplier<P> panel ) {
        P result = BGUPanel.create( context, panel );
        // setData runs after the constructor chain finishes, so subclass fields are already
        // initialised when it runs.
        result.setData();
        return result;
    }

    /**
     * These defaults do nothing. A subclass overrides only the toolbar actions it supports.
     */
    @Override
    public void setData() {
    }

    @Override
    public void newItem() {
    }

    @Override
    public void editItem() {
    }

    @Override
    public void deleteItem() {
    }
}
