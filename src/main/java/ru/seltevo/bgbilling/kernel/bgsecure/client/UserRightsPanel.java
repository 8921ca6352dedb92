/*
 * Builds a tabbed administration screen for user rights. The refresh, new, edit and delete toolbar
 * commands are each forwarded to whichever tab panel is open at the moment of the click. Opening
 * the screen refreshes the first tab, and switching tabs refreshes the tab just opened. The action
 * group and permission kit tabs share one RoleService port taken from the panel's context.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;

/**
 * Экран прав пользователей: вкладки расширенных действий, групп действий, наборов разрешений,
 * записи действий и незарегистрированных запросов. Команды панели инструментов получает
 * открытая вкладка; при переходе на вкладку она обновляется.
 */
public class UserRightsPanel
    extends BGUTabPanel {

    public static final String TAB_ID = "bgsecure";

    private final JTabbedPane tabs = new JTabbedPane();

    public UserRightsPanel() {
        super( new ClientContext( "admin", 0, 0, UserRightsPanel.class.getPackage().getName() + ".setup" ), TAB_ID, "Права пользователей" );
    }

    @Override
    protected void initActions() {
        for( String command : new String[] { "refresh", "new", "edit", "delete" } ) {
            // The loop variable is captured per command, so each action forwards its own name.
            // getSelectedPanel is called at click time, so the command goes to the tab open then.
            new BGDefaultAction( this, command, "", e -> getSelectedPanel().performAction( command ) );
        }
    }

    @Override
    protected void jbInit() throws Exception {
        // A single port is shared by the two tabs that take a RoleService.
        RoleService roleService = getContext().getPort( RoleService.class, 0 );
        tabs.addTab( "Расширенные действия", new BGSActionExpressionPanel() );
        tabs.addTab( "Группы действий", new BGSActionGroupPanel( roleService ) );
        tabs.addTab( "Наборы разрешений", new PermissionKitPanel( roleService ) );
        tabs.addTab( "Запись действий", new UserRightMonitoringRecordPanel( getContext() ) );
        tabs.addTab( "Незарегистрированные запросы", new UserRightMonitoringUnregPanel() );
        // The change listener fires only when the selection changes. The first tab is therefore
        // refreshed explicitly once it is added below.
        tabs.addChangeListener( e -> getSelectedPanel().performAction( "refresh" ) );

        setLayout( new BorderLayout() );
        add( tabs, BorderLayout.CENTER );
        getSelectedPanel().performAction( "refresh" );
    }

    /**
     * Панель открытой вкладки.
     */
    public BGUPanel getSelectedPanel() {
        // The cast requires every tab component to be a BGUPanel.
        return (BGUPanel)tabs.getSelectedComponent();
    }
}
