package ru.seltevo.common.client;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель с действиями: действия регистрируются конструкторами вложенных классов действий в
 * getActionMap() панели и вызываются по команде через performAction. Интерфейс панели строится
 * один раз и лениво - после конструктора наследника, при первом показе или первом действии:
 * сначала initActions(), затем jbInit(), затем getPopupMenuItems().
 */
public abstract class AbstractBGUPanel extends JPanel {

    /**
     * Loaded once with the class and shared by every panel and by the item action presets.
     */
    protected static final Icon ICON_NEW = ClientUtils.getIcon( "add" );
    protected static final Icon ICON_EDIT = ClientUtils.getIcon( "edit" );
    protected static final Icon ICON_DELETE = ClientUtils.getIcon( "delete" );

    protected JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Set before building starts, so a panel is built at most once.
     */
    private boolean built;
    private final List<Runnable> afterJbInitTasks = new ArrayList<>();

    public AbstractBGUPanel() {
        super();
    }

    public AbstractBGUPanel( LayoutManager layout ) {
        super( layout );
    }

    /**
     * Обработчик действия, которому позволено бросать исключения: их показывает само действие.
     */
    public interface ActionListenerWithException {
        void actionPerformed( ActionEvent e ) throws Exception;
    }

    /**
     * Регистрирует действия панели.
     */
    protected void initActions() {
    }

    /**
     * Строит интерфейс панели.
     */
    protected void jbInit() throws Exception {
    }

    /**
     * Заполняет popupMenu.
     */
    protected void getPopupMenuItems() {
    }

    /**
     * Строит панель, если она ещё не построена; ошибку построения показывает пользователю.
     */
    public void build() {
        if( built ) {
            return;
        }
        // The flag is raised before initActions, so addNotify or performAction reached during
        // building does not start a second build. It stays set if jbInit fails, and the panel is
        // then never rebuilt.
        built = true;
        initActions();
        try {
            jbInit();
        }
        catch( Exception e ) {
            // On failure the popup menu is not filled, and queued tasks stay queued without
            // running.
            ClientUtils.showErrorMessageDialog( e );
            return;
        }
        getPopupMenuItems();
        // Tasks run in the order they were added, after the popup menu is filled.
        for( Runnable task : afterJbInitTasks ) {
            task.run();
        }
        afterJbInitTasks.clear();
    }

    /**
     * Строит панель, если она ещё не построена, показывая ошибку построения пользователю.
     */
    public void init() {
        try {
            build();
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    /**
     * Выполняет задачу сразу после jbInit(), а если панель уже построена - сейчас.
     */
    public void addAfterJbInitTask( Runnable task ) {
        // Once the flag is set the task runs at once. This includes calls made while jbInit is
        // still running and calls after a failed jbInit.
        if( built ) {
            task.run();
        }
        else {
            afterJbInitTasks.add( task );
        }
    }

    @Override
    public void addNotify() {
        // addNotify runs when the panel joins a displayable hierarchy, so the panel is built on
        // first show even if nobody called init.
        super.addNotify();
        init();
    }

    /**
     * Выполняет действие панели с командой command, если оно есть и разрешено.
     */
    public void performAction( String command ) {
        performAction( this, command, null );
    }

    /**
     * Выполняет действие с командой command от имени source (null - сама панель); param уточняет,
     * откуда пришла команда, и самим действием не используется.
     */
    public void performAction( Object source, String command, String param ) {
        // Building first ensures that actions registered in initActions exist before the lookup.
        init();
        Action action = getActionMap().get( command );
        // An unknown or disabled command is ignored without any message.
        if( action != null && action.isEnabled() ) {
            action.actionPerformed( new ActionEvent( source != null ? source : this, ActionEvent.ACTION_PERFORMED, command ) );
        }
    }

    /**
     * Меню по правой кнопке, либо null, если в нём нет пунктов.
     */
    public JPopupMenu getPopupMenu() {
        // Returns null until some item has been added to popupMenu.
        return popupMenu.getComponentCount() > 0 ? popupMenu : null;
    }

    /**
     * Действие панели: регистрируется в getActionMap() владельца под своей командой, ошибки
     * actionPerformedImpl показывает пользователю.
     */
    public abstract static class DefaultAction extends AbstractAction {

        protected final AbstractBGUPanel owner;

        public DefaultAction( AbstractBGUPanel owner, String command, String title ) {
            this( owner, command, title, null );
        }

        public DefaultAction( AbstractBGUPanel owner, String command, String title, Icon icon ) {
            super( title, icon );
            this.owner = owner;
            putValue( ACTION_COMMAND_KEY, command );
            putValue( SHORT_DESCRIPTION, title );
            // Creating the action is enough for performAction to find it. A later action with the
            // same command replaces this one in the owner's map.
            owner.getActionMap().put( command, this );
        }

        public abstract void actionPerformedImpl( ActionEvent e ) throws Exception;

        @Override
        public void actionPerformed( ActionEvent e ) {
            try {
                // Handler errors are shown in a dialog and never reach the caller of
                // actionPerformed or perform.
                actionPerformedImpl( e );
            }
            catch( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }

        public void setIcon( Icon icon ) {
            putValue( SMALL_ICON, icon );
        }

        /**
         * Выполняет действие от имени владельца.
         */
        public void perform() {
            // The event source is the owner, not the component that fired.
            actionPerformed( new ActionEvent( owner, ActionEvent.ACTION_PERFORMED, String.valueOf( getValue( ACTION_COMMAND_KEY ) ) ) );
        }

        /**
         * Действие с той же командой у ближайшей панели-владельца, в которую вложен owner.
         */
        public Action getParentAction() {
            // The search starts above owner, so owner itself is never returned. Null when there is
            // no such ancestor or it has no action with this command.
            Component parent = SwingUtilities.getAncestorOfClass( AbstractBGUPanel.class, owner );
            return parent == null ? null : ((AbstractBGUPanel)parent).getActionMap().get( getValue( ACTION_COMMAND_KEY ) );
        }
    }

    /**
     * Действие, выполняющее обработчик listener.
     */
    public static class BGDefaultAction extends DefaultAction {

        private final ActionListenerWithException listener;

        public BGDefaultAction( AbstractBGUPanel owner, String command, String title, ActionListenerWithException listener ) {
            super( owner, command, title );
            this.listener = listener;
        }

        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception {
            listener.actionPerformed( e );
        }
    }

    /**
     * Each preset fixes its command, so two presets of the same kind on one owner replace each
     * other in its action map.
     */
    public static class BGActionRefresh extends BGDefaultAction {
        public BGActionRefresh( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "refresh", "Обновить", listener );
            setIcon( ClientUtils.getIcon( "refresh" ) );
        }
    }

    public static class BGActionNew extends BGDefaultAction {
        public BGActionNew( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "new", "Добавить", listener );
            setIcon( ICON_NEW );
        }
    }

    public static class BGActionEdit extends BGDefaultAction {
        public BGActionEdit( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "edit", "Редактировать", listener );
            setIcon( ICON_EDIT );
        }
    }

    public static class BGActionDelete extends BGDefaultAction {
        public BGActionDelete( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "delete", "Удалить", listener );
            setIcon( ICON_DELETE );
        }
    }

    public static class BGActionItemAdd extends BGDefaultAction {
        public BGActionItemAdd( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "item.add", "Добавить", listener );
            setIcon( ICON_NEW );
        }
    }

    public static class BGActionItemEdit extends BGDefaultAction {
        public BGActionItemEdit( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "item.edit", "Редактировать", listener );
            setIcon( ICON_EDIT );
        }
    }

    public static class BGActionItemDelete extends BGDefaultAction {
        public BGActionItemDelete( AbstractBGUPanel owner, ActionListenerWithException listener ) {
            super( owner, "item.delete", "Удалить", listener );
            setIcon( ICON_DELETE );
        }
    }
}
