package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Constructor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.ThrowingRunnable;

/**
 * Панель клиента со своим контекстом: без собственного контекста берёт контекст панели, в
 * которую вложена.
 */
public abstract class BGUPanel extends AbstractBGUPanel {

    /** Контекст, в котором create создаёт панели в этом потоке. */
    private static final ThreadLocal<ClientContext> CREATION_CONTEXT = new ThreadLocal<>();

    private ClientContext context;

    public BGUPanel() {
        super();
    }

    public BGUPanel( LayoutManager layout ) {
        super( layout );
    }

    public BGUPanel( ClientContext context ) {
        super();
        this.context = context;
    }

    public BGUPanel( LayoutManager layout, ClientContext context ) {
        super( layout );
        this.context = context;
    }

    public ClientContext getContext() {
        if( context != null ) {
            return context;
        }
        // The nearest ancestor of any of the three kinds wins. A BGUPanel ancestor may itself look
        // further up.
        for( Component parent = getParent(); parent != null; parent = parent.getParent() ) {
            if( parent instanceof BGUPanel ) {
                return ((BGUPanel)parent).getContext();
            }
            if( parent instanceof BGTabPanel ) {
                return ((BGTabPanel)parent).getContext();
            }
            if( parent instanceof BGPanel ) {
                return ((BGPanel)parent).getContext();
            }
        }
        // Reached only when no ancestor carries a context. Outside create the result is "kernel"
        // with codes 0.
        ClientContext creation = CREATION_CONTEXT.get();
        return creation != null ? creation : new ClientContext( "kernel", 0, 0, "" );
    }

    /**
     * Создаёт панель в контексте context: пока она создаётся, getContext() панелей без своего
     * контекста и без родителя (например, в инициализаторах полей) возвращает его.
     */
    public static <P> P create( ClientContext context, Supplier<P> panel ) {
        // The outer value is restored in finally, so nested create calls and exceptions leave the
        // thread as it was. Other threads are never affected.
        ClientContext old = CREATION_CONTEXT.get();
        CREATION_CONTEXT.set( context );
        try {
            return panel.get();
        }
        finally {
            CREATION_CONTEXT.set( old );
        }
    }

    /**
     * Контекст, в котором create создаёт панели сейчас, либо null.
     */
    public static ClientContext getCreationContext() {
        return CREATION_CONTEXT.get();
    }

    /**
     * Контекст ядра для того же договора.
     */
    public ClientContext getKernelContext() {
        // The module code is 0 and the contract code is taken from this panel's context.
        return new ClientContext( "kernel", 0, getContext().getContractId(), "" );
    }

    /**
     * Выполняет call, показывая ошибку пользователю.
     */
    public void tryCall( ThrowingRunnable call ) {
        tryCallBoolean( call );
    }

    /**
     * Выполняет call; false, если он завершился ошибкой (она показана пользователю).
     */
    public boolean tryCallBoolean( ThrowingRunnable call ) {
        try {
            call.run();
            return true;
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
            return false;
        }
    }

    /**
     * Слушатель выбора элемента списка: вызывает consumer только при выборе.
     */
    public ItemListener comboBoxSelect( Consumer<ItemEvent> consumer ) {
        return e -> {
            // A selection change also fires DESELECTED for the old item, which is ignored here.
            if( e.getStateChange() == ItemEvent.SELECTED ) {
                consumer.accept( e );
            }
        };
    }

    /**
     * Открывает диалог dialogClass для выбранной строки model: конструктор диалога (String title, T
     * data), у внутреннего класса - с этой панелью первым аргументом.
     */
    public <T> void showEditDialog( BGTableModel<T> model, Class<? extends BGEditorDialog<T>> dialogClass, String title ) throws Exception {
        T row = model.getSelectedRow();
        // With no selected row, nothing opens.
        if( row == null ) {
            return;
        }
        for( Constructor<?> constructor : dialogClass.getDeclaredConstructors() ) {
            // Lets non-public constructors be used.
            constructor.setAccessible( true );
            // A constructor with three parameters gets this panel first, and any other gets
            // (title, row). Only a constructor whose parameter count matches is used, and the
            // first match in reflection order wins. If none matches, nothing opens.
            Object[] args = constructor.getParameterCount() == 3 ? new Object[] { this, title, row } : new Object[] { title, row };
            if( constructor.getParameterCount() == args.length ) {
                ((BGEditorDialog<?>)constructor.newInstance( args )).open();
                return;
            }
        }
    }

    /**
     * Показывает эту панель в редакторе BGEditor, в который она вложена.
     */
    public void performActionOpen() {
        // The nearest enclosing editor is used. Without one, nothing happens.
        BGEditor editor = (BGEditor)SwingUtilities.getAncestorOfClass( BGEditor.class, this );
        if( editor != null ) {
            editor.openForm( this );
        }
    }

    /**
     * Закрывает редактор BGEditor, в который вложена эта панель.
     */
    public void performActionClose() {
        BGEditor editor = (BGEditor)SwingUtilities.getAncestorOfClass( BGEditor.class, this );
        if( editor != null ) {
            editor.closeForm();
        }
    }

    /**
     * Действие, которого у панели нет, выполняет форма вложенного в неё редактора BGEditor, у
     * которой оно есть.
     */
    @Override
    public void performAction( Object source, String command, String param ) {
        // init() runs before the action map is read.
        init();
        // The panel's own action takes precedence. A nested form is searched only when the panel
        // lacks the command.
        AbstractBGUPanel form = getActionMap().get( command ) == null ? nestedForm( this, command ) : null;
        if( form != null ) {
            form.performAction( command );
            return;
        }
        super.performAction( source, command, param );
        // Listeners of the nearest enclosing editor hear of the command after the panel has
        // performed it.
        BGEditor editor = (BGEditor)SwingUtilities.getAncestorOfClass( BGEditor.class, this );
        if( editor != null ) {
            editor.fireAction( command );
        }
    }

    private static AbstractBGUPanel nestedForm( Container container, String command ) {
        for( Component child : container.getComponents() ) {
            AbstractBGUPanel form = child instanceof BGEditor ? ((BGEditor)child).formWithAction( command )
                                    : child instanceof Container && !(child instanceof AbstractBGUPanel) ? nestedForm( (Container)child, command ) : null;
            if( form != null ) {
                return form;
            }
        }
        return null;
    }

    /**
     * Порт веб-сервиса, получаемый при первом обращении через контекст владельца.
     */
    public static class WebServiceHolder<S> {

        private final BGUPanel owner;
        private final Class<S> type;
        private final Integer moduleId;
        private S service;

        public WebServiceHolder( BGUPanel owner, Class<S> type ) {
            this( owner, type, null );
        }

        public WebServiceHolder( BGUPanel owner, Class<S> type, Integer moduleId ) {
            this.owner = owner;
            this.type = type;
            this.moduleId = moduleId;
        }

        public S get() {
            // Fetched lazily, so the owner's context is resolved when the panel is first used
            // rather than when it is built. A null result is requested again on the next call.
            if( service == null ) {
                service = moduleId == null ? owner.getContext().getWebService( type ) : owner.getContext().getWebService( type, moduleId );
            }
            return service;
        }
    }
}
