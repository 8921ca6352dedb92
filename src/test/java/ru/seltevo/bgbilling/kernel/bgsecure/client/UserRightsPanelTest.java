/*
 * Drives the user-rights screen, opened from the Администрирование menu, by switching between its
 * five tabs. Each test checks the results in the tab's table models and again through a
 * RoleService client. Setup clears the recording and unregistered-request tables and makes sure
 * module 9 exists. Helpers poll a condition for up to ten seconds, read table columns as strings,
 * pick tree nodes by title and find buttons by tooltip. All tests share one screen and one
 * database, and most delete at the end the groups, kits or records they created.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.tree.BGUCheckTree;
import seltevo.billing.module.admin.bgsecure.ActionsPanel;
import seltevo.billing.module.common.BGControlPanelListSelect;

/**
 * Экран "Права пользователей", открытый из меню: расширенные действия, группы действий, наборы
 * разрешений, запись действий и незарегистрированные запросы.
 */
public class UserRightsPanelTest extends ClientTestBase {

    /**
     * Opened once in open and reused by every test; each test picks its tab through tab.
     */
    private static UserRightsPanel screen;
    private static RoleService roleService;

    @BeforeAll
    public static void open() throws Exception {
        // INSERT IGNORE leaves an existing module 9 unchanged; unregisteredRequests expects it to
        // appear as test [#9].
        sql( "DELETE FROM request_record_action", "DELETE FROM request_record_log", "DELETE FROM unreg_request",
             "INSERT IGNORE INTO module (id, name, title) VALUES (9, 'testmod', 'Тестовый')" );
        // A RoleService port used by the tests to read back, as admin, what the screen saved on
        // the server.
        roleService = new ClientContext( "admin", 0, 0, "" ).getPort( RoleService.class );
        screen = edt( () -> {
            BGClient.createFrame().setVisible( true );
            JMenuBar menu = BGClient.getFrame().getJMenuBar();
            // Clicks the first item of every top-level menu titled Администрирование; the loop
            // does not stop after a match.
            for( int i = 0; i < menu.getMenuCount(); i++ ) {
                if( "Администрирование".equals( menu.getMenu( i ).getText() ) ) {
                    menu.getMenu( i ).getItem( 0 ).doClick();
                }
            }
            return (UserRightsPanel)((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getSelectedComponent();
        } );
    }

    @SuppressWarnings( "unchecked" )
    private static <P extends BGUPanel> P tab( int index ) throws Exception {
        JTabbedPane tabs = field( screen, "tabs" );
        return edt( () -> {
            tabs.setSelectedIndex( index );
            return (P)screen.getSelectedPanel();
        } );
    }

    private static void waitFor( Callable<Boolean> condition ) throws Exception {
        // The condition is checked before each sleep of 100 ms, so a condition that is already
        // true returns at once; after 10 s the assertion fails with не дождались.
        for( long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep( 100 ) ) {
            assertTrue( System.currentTimeMillis() < end, "не дождались" );
        }
    }

    /**
     * Reads one column for every row through getValueAt and converts each value with
     * String.valueOf, so a null becomes the text null.
     */
    private static <T> List<String> column( BGTableModel<T> model, int column ) throws Exception {
        return edt( () -> {
            List<String> result = new ArrayList<>();
            for( int row = 0; row < model.getRowCount(); row++ ) {
                result.add( String.valueOf( model.getValueAt( row, column ) ) );
            }
            return result;
        } );
    }

    /**
     * Выбирает в дереве действий узел с названием title.
     */
    private static void selectAction( JTree tree, String title ) throws Exception {
        // More than one row means the actions have loaded below the root.
        waitFor( () -> edt( () -> tree.getRowCount() > 1 ) );
        edt( () -> {
            // Each row is expanded as the scan reaches it, so getRowCount grows and the children
            // of that row are visited in later turns. ActionData nodes match by title, other nodes
            // by String.valueOf, and the first match is selected.
            for( int row = 0; row < tree.getRowCount(); row++ ) {
                tree.expandRow( row );
                Object node = ((DefaultMutableTreeNode)tree.getPathForRow( row ).getLastPathComponent()).getUserObject();
                if( title.equals( node instanceof ActionData data ? data.getTitle() : String.valueOf( node ) ) ) {
                    tree.setSelectionRow( row );
                    return;
                }
            }
            throw new IllegalStateException( "Нет действия " + title );
        } );
    }

    /**
     * Depth-first search through the component tree for an AbstractButton whose tooltip equals
     * tooltip; returns the first in component order, or null.
     */
    private static AbstractButton button( Component root, String tooltip ) {
        if( root instanceof AbstractButton button && tooltip.equals( button.getToolTipText() ) ) {
            return button;
        }
        if( root instanceof Container container ) {
            for( Component child : container.getComponents() ) {
                AbstractButton found = button( child, tooltip );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void actionExpressionsAddEditDelete() throws Exception {
        BGSActionExpressionPanel panel = tab( 0 );
        // Список пользователей is the kernel action with id 14, which the saved expression is
        // checked against below.
        selectAction( field( panel, "actionTree" ), "Список пользователей" );
        BGTableModel<ActionExpressionData> model = field( panel, "tableModel" );

        // The callback fills the text field after the Условие: label before OK is pressed; the new
        // row's title is expected to be the action title plus + условие.
        var add = answer( "Условие:", w -> edt( () -> fieldAfter( w, "Условие:" ).setText( "contractId > 0" ) ), "OK" );
        edt( () -> panel.performAction( "new" ) );
        await( add );
        assertEquals( List.of( "Список пользователей + условие" ), column( model, 1 ) );

        // пустое условие не принимается, диалог остаётся открытым
        edt( () -> model.setSelectedRow( model.getRows().get( 0 ) ) );
        // A chained dialog sequence: the first dialog gets a new title and an empty condition, the
        // Введите условие warning is acknowledged, and the reopened dialog gets a valid condition.
        var edit = answer( "Условие:", w -> edt( () -> {
            fieldAfter( w, "Название:" ).setText( "Свои договоры" );
            fieldAfter( w, "Условие:" ).setText( "" );
        } ), "OK" ).thenCompose( v -> answer( "Введите условие", "OK" ) )
                   .thenCompose( v -> answer( "Условие:", w -> edt( () -> fieldAfter( w, "Условие:" ).setText( "contractId == 1" ) ), "OK" ) );
        edt( () -> panel.performAction( "edit" ) );
        await( edit );
        assertEquals( List.of( "Свои договоры" ), column( model, 1 ) );
        // Reads back from the server the first expression of kernel action 14, stored with its
        // service, operation and expression text.
        ActionExpressionData saved = roleService.actionExpressionDataList( "kernel", List.of( 14 ) ).get( 0 );
        assertEquals( List.of( "UserService", "listUsers", "contractId == 1" ),
                      List.of( saved.getServiceName(), saved.getServiceOperation(), saved.getServiceExpression() ) );

        // группа показывает расширенные действия всех своих действий
        selectAction( field( panel, "actionTree" ), "Права пользователей" );
        assertEquals( List.of( "Свои договоры" ), column( model, 1 ) );

        edt( () -> model.setSelectedRow( model.getRows().get( 0 ) ) );
        // The confirmation names the row's title, so it depends on the rename above.
        var yes = answer( "Удалить Свои договоры?", "Да" );
        edt( () -> panel.performAction( "delete" ) );
        await( yes );
        assertEquals( List.of(), column( model, 1 ) );
    }

    @Test
    public void actionGroupFromTreeAndRecording() throws Exception {
        // A finished recording, id 100, whose only action is module 0's action 40 (Экземпляры
        // модулей, ModuleService.moduleList), lets the group take actions from a recording.
        sql( "INSERT INTO request_record_log (id, user_id, title, start_time, end_time) VALUES (100, 1, 'Работа оператора', NOW(), NOW())",
             "INSERT INTO request_record_action VALUES (100, '0', 40, 'Экземпляры модулей', 'ModuleService', 'moduleList')" );
        BGSActionGroupPanel panel = tab( 1 );
        // Inside the dialog: wait until the button for choosing from recordings is enabled, check
        // Список пользователей in the tree, type a title with spaces around it and open the
        // recording picker.
        var add = answer( "Выберите действия", w -> {
            AbstractButton fromRecord = find( w, "Выбрать из записи действий пользователей" );
            waitFor( () -> edt( fromRecord::isEnabled ) );
            ActionsPanel actions = component( w, ActionsPanel.class );
            JTree tree = field( actions, "tree" );
            selectAction( tree, "Список пользователей" );
            edt( () -> {
                fieldAfter( w, "Название группы действий" ).setText( " Просмотр " );
                // toggleChecked is run with a null event to check the tree node that is currently
                // selected.
                tree.getActionMap().get( "toggleChecked" ).actionPerformed( null );
                fromRecord.doClick();
            } );
            RequestRecordLogTable records = component( w, RequestRecordLogTable.class );
            edt( () -> {
                @SuppressWarnings( "unchecked" )
                BGTableModel<RequestRecordLog> logs = (BGTableModel<RequestRecordLog>)records.getModel();
                // Picks recording 100 and adds its actions to the group being built.
                logs.setSelectedRow( logs.getRows().stream().filter( l -> l.getId() == 100 ).findFirst().orElseThrow() );
                find( w, "Добавить в набор" ).doClick();
            } );
        }, "OK" );
        edt( () -> panel.performAction( "new" ) );
        await( add );

        // The group is looked up as Просмотр, so the title typed with spaces must have been saved
        // trimmed.
        BGSActionGroup group = roleService.getBGSActionGroups().stream().filter( g -> g.getTitle().equals( "Просмотр" ) ).findFirst().orElseThrow();
        // Action 14 comes from the tree and action 40 from the recording.
        assertEquals( Set.of( new BGSAction( "0", 14 ), new BGSAction( "0", 40 ) ), Set.copyOf( group.getActions() ) );

        BGTableModel<BGSActionGroup> model = field( panel, "tableModel" );
        // сохранение до конца загрузки действий (список модулей заперт) не теряет действия группы
        Connection lock = Setup.getSetup().getDBConnection();
        lock.createStatement().execute( "LOCK TABLES module WRITE" );
        var save = answer( "Выберите действия", "OK" ).thenRun( () -> {
            try {
                lock.close();
            }
            catch( SQLException e ) {
                throw new IllegalStateException( e );
            }
        } );
        edt( () -> {
            model.setSelectedRow( model.getRows().stream().filter( g -> g.getId() == group.getId() ).findFirst().orElseThrow() );
            panel.performAction( "edit" );
        } );
        await( save );
        // Saving before loading finished must leave the group's actions as they were.
        assertEquals( Set.copyOf( group.getActions() ), Set.copyOf( roleService.getBGSActionGroups().stream()
            .filter( g -> g.getId() == group.getId() ).findFirst().orElseThrow().getActions() ) );

        edt( () -> model.setSelectedRow( model.getRows().stream().filter( g -> g.getId() == group.getId() ).findFirst().orElseThrow() ) );
        var yes = answer( "Удалить Просмотр?", "Да" );
        edt( () -> panel.performAction( "delete" ) );
        await( yes );
        assertTrue( roleService.getBGSActionGroups().stream().noneMatch( g -> g.getId() == group.getId() ) );
    }

    @Test
    public void permissionKitChangeReachesRoleUsers() throws Exception {
        // Fixtures: domain 2 under domain 1, label 1, contract parameters 1 and 2, object
        // parameter 1, and role 1 with user 2, which the kit later reaches.
        sql( "DELETE FROM domain", "DELETE FROM contract_label", "DELETE FROM contract_parameter", "DELETE FROM contract_object_param",
             "INSERT INTO domain (id, parent_id, title) VALUES (1, 0, 'Город'), (2, 1, 'Район')",
             "INSERT INTO contract_label (id, parent_id, title) VALUES (1, 0, 'VIP')",
             "INSERT INTO contract_parameter (id, title) VALUES (1, 'Адрес'), (2, 'Телефон')",
             "INSERT INTO contract_object_param (id, title) VALUES (1, 'VLAN')",
             "INSERT IGNORE INTO role (id, title) VALUES (1, 'Операторы')",
             "INSERT IGNORE INTO user (id, login, pswd, name, role_id) VALUES (2, 'oper', 'oper', 'Оператор', 1)" );
        BGSActionGroup group = new BGSActionGroup( 0, "Чтение" );
        // The group is created through the service, and the returned id is stored so
        // listGroupActions can refer to it.
        group.setId( roleService.updateBGSActionGroup( group ) );
        List<PermissionKitUpdateEvent> events = new ArrayList<>();
        // Every PermissionKitUpdateEvent is collected here; the subscriber is removed at the end
        // of the test.
        EventSubscriber<PermissionKitUpdateEvent> subscriber = events::add;
        EventBus.subscribeStrongly( PermissionKitUpdateEvent.class, subscriber );

        PermissionKitPanel panel = tab( 2 );
        edt( () -> panel.performAction( "new" ) );
        Object editor = field( panel, "kitEditor" );
        BGTableModel<?> contractParameters = field( editor, "contractParameterTableModel" );
        BGTableModel<?> objectParameters = field( editor, "objectParameterTableModel" );
        // Waits until the editor has loaded both parameter tables, with 2 and 1 rows.
        waitFor( () -> edt( () -> contractParameters.getRowCount() == 2 && objectParameters.getRowCount() == 1 ) );
        // набор, отвергнутый сервером (слишком длинное название), остаётся в редакторе
        var tooLong = answer( "Ошибка БД", "OK" );
        edt( () -> {
            ((javax.swing.JTextField)field( editor, "title" )).setText( "Операторы района".repeat( 10 ) );
            ((ActionsPanel)field( editor, "actionsPanel" )).setSelectedActions( List.of( new BGSAction( "0", 14 ) ) );
            ((BGControlPanelListSelect)field( editor, "listGroupActions" )).setListValues( String.valueOf( group.getId() ) );
            ((BGUCheckTree<?>)field( editor, "domains" )).setChecked( Set.of( 2 ) );
            ((ContractLabelTree)field( editor, "contractLabelTree" )).setSelectedIds( List.of( 1 ) );
            // Sets 0 at row 1, column 2 of the contract parameters and at row 0, column 1 of the
            // object parameters; these give the 2:1:0 and 1:0:1 entries asserted below.
            contractParameters.setValueAt( 0, 1, 2 );
            objectParameters.setValueAt( 0, 0, 1 );
            find( panel, "OK" ).doClick();
            return null;
        } );
        await( tooLong );
        // A rejected save must publish no event and leave the editor visible with its inputs.
        assertTrue( events.isEmpty() && edt( ((Component)editor)::isVisible ) );
        edt( () -> {
            ((javax.swing.JTextField)field( editor, "title" )).setText( "Операторы района" );
            find( panel, "OK" ).doClick();
            return null;
        } );

        BGTableModel<PermissionKitItem> model = field( panel, "tableModel" );
        PermissionKitItem item = edt( () -> model.getRows().stream().filter( k -> k.getTitle().equals( "Операторы района" ) ).findFirst().orElseThrow() );
        // One action, one action group and no roles yet.
        assertEquals( List.of( 1, 1, 0 ), List.of( item.getActionCount(), item.getActionGroupCount(), item.getRoleCount() ) );
        PermissionKit kit = roleService.getByKitId( item.getId() );
        assertEquals( List.of( List.of( 2 ), List.of( 1 ), List.of( "2:1:0" ), List.of( "1:0:1" ) ),
                      List.of( kit.getDomenIds(), kit.getContractLabels(), kit.getPids(), kit.getContractObjects() ) );

        // пользователи роли с этим набором сразу видят его изменение
        sql( "INSERT INTO role_permission_kit (role_id, kit_id) VALUES (1, " + item.getId() + ")" );
        edt( () -> {
            model.setSelectedRow( item );
            panel.performAction( "edit" );
            ((BGUCheckTree<?>)field( editor, "domains" )).setChecked( Set.of( 1 ) );
            find( panel, "OK" ).doClick();
            return null;
        } );
        // User 2's role must see domain 1 right after the edit, without a reload in the test.
        assertEquals( List.of( 1 ), PermissionOfRoles.getRoleByUserId( 2 ).orElseThrow().getPermissionKits().get( 0 ).getDomenIds() );
        // Both the first save and the edit produce an UPDATE event.
        assertEquals( List.of( PermissionKitUpdateEvent.EventType.UPDATE, PermissionKitUpdateEvent.EventType.UPDATE ),
                      events.stream().map( PermissionKitUpdateEvent::getType ).collect( Collectors.toList() ) );

        edt( () -> model.setSelectedRow( model.getRows().stream().filter( k -> k.getId() == item.getId() ).findFirst().orElseThrow() ) );
        // Two confirmations are expected because the kit is still assigned to role 1.
        var yes = answer( "Удалить Операторы района?", "Да", "Данный набор присутствует в ролях [1]. Удалить?", "Да" );
        edt( () -> panel.performAction( "delete" ) );
        await( yes );
        assertTrue( PermissionOfRoles.getRoleByUserId( 2 ).orElseThrow().getPermissionKits().isEmpty() );
        // The third collected event is the delete.
        assertEquals( PermissionKitUpdateEvent.EventType.DELETE, events.get( 2 ).getType() );
        EventBus.unsubscribe( PermissionKitUpdateEvent.class, subscriber );
    }

    @Test
    public void recordUserActions() throws Exception {
        UserRightMonitoringRecordPanel panel = tab( 3 );
        // Names the recording in the start dialog and confirms it with the button that has the
        // same caption.
        var start = answer( "Начать запись действий", w -> edt( () -> {
            fieldAfter( w, "Укажите название" ).setText( "Проверка записи" );
        } ), "Начать запись действий" );
        edt( () -> find( panel, "Создать запись" ).doClick() );
        await( start );

        // Calls ModuleService.moduleList as admin so that action 40 of module 0 gets recorded.
        new ClientContext( "admin", 0, 0, "" ).getPort( ModuleService.class, 0 ).moduleList();

        RequestRecordLogTable table = field( panel, "recordLogTable" );
        edt( () -> panel.performAction( "refresh" ) );
        edt( () -> table.setRowSelectionInterval( 0, 0 ) );
        var stop = answer( "Завершить запись действий пользователя?", "Да" );
        // Editing a recording that is still running asks to finish it.
        edt( () -> panel.performAction( "edit" ) );
        await( stop );
        RequestRecordLog log = roleService.searchRequestRecordLogList().getList().get( 0 );
        assertEquals( "Проверка записи", log.getTitle() );
        // contains matches a RecordAction built from module 0 and id 40 with the other fields
        // null.
        assertTrue( log.getEndRecordingTime() != null && log.getActions().contains( new RecordAction( "0", 40, null, null, null ) ) );

        // действия записи - по меню таблицы
        edt( () -> {
            // A right-click is dispatched on the table, then the first item of AbstractBGUPanel's
            // private popup menu is clicked to show the recording's actions.
            table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3 ) );
            java.lang.reflect.Field popup = AbstractBGUPanel.class.getDeclaredField( "popupMenu" );
            popup.setAccessible( true );
            ((JMenuItem)((JPopupMenu)popup.get( panel )).getComponent( 0 )).doClick();
            return null;
        } );
        Object actionsPanel = field( panel, "requestLogActionsPanel" );
        BGTableModel<RecordAction> actions = field( actionsPanel, "actionsTableModel" );
        int index = column( actions, 0 ).indexOf( "Экземпляры модулей" );
        // The moduleList action is listed under the kernel module, shown as Ядро.
        assertEquals( "Ядро", column( actions, 1 ).get( index ) );

        // два действия удаляются по очереди
        List<RecordAction> removed = new ArrayList<>();
        // Each turn remembers the top row, selects it and presses the button with the Удалить
        // действие tooltip, so two different actions are removed.
        for( int i = 0; i < 2; i++ ) {
            edt( () -> {
                removed.add( actions.getRows().get( 0 ) );
                actions.setSelectedRow( actions.getRows().get( 0 ) );
                button( (Component)actionsPanel, "Удалить действие" ).doClick();
            } );
        }
        Set<RecordAction> left = roleService.searchRequestRecordLogList().getList().get( 0 ).getActions();
        // The server must hold exactly two fewer actions, none of them a removed one.
        assertEquals( log.getActions().size() - 2, left.size() );
        assertTrue( removed.stream().noneMatch( left::contains ) );

        var yes = answer( "Удалить Проверка записи?", "Да" );
        edt( () -> panel.performAction( "delete" ) );
        await( yes );
        assertTrue( roleService.searchRequestRecordLogList().getList().stream().noneMatch( l -> l.getId() == log.getId() ) );
    }

    @Test
    public void unregisteredRequests() throws Exception {
        ClientContext context = new ClientContext( "admin", 0, 0, "" );
        // These three test Echo requests differ only in mid and cid; the two with mid 9 are
        // expected to share one row showing contract 5.
        context.getDocument( new Request().setModule( "test" ).setAction( "Echo" ).setAttribute( "mid", 9 ) );
        context.getDocument( new Request().setModule( "test" ).setAction( "Echo" ).setAttribute( "mid", 9 ).setAttribute( "cid", 5 ) );
        context.getDocument( new Request().setModule( "test" ).setAction( "Echo" ) );
        // действие ядра в модуле 9 описано в ядре
        context.getDocument( new Request().setModule( "admin.resource" ).setAction( "IPResourceTable" ).setAttribute( "mid", 9 ) );
        // запрос, отмеченный до того, как его описали
        sql( "INSERT INTO unreg_request (record_key, module_id, module_name, action, user_id, last_time)"
             + " VALUES ('action_9_Ping', '9', 'test', 'Ping', 1, NOW() - INTERVAL 1 DAY)" );

        UserRightMonitoringUnregPanel panel = tab( 4 );
        BGTableModel<UnregRequestRecord> model = field( panel, "logTableModel" );
        // Three rows: Echo without mid listed under Kernel, Echo under module 9, and the Ping
        // record inserted above.
        assertEquals( Set.of( "Kernel Echo 0 Администратор [admin]", "Модуль: test [#9] Echo 5 Администратор [admin]",
                              "Модуль: test [#9] Ping 0 Администратор [admin]" ), rows( model ) );
        assertEquals( "Всего записей: 3", ((javax.swing.JLabel)field( panel, "recordCountLabel" )).getText() );

        var report = answerDialog( "Отчет разработчикам", w -> {
            String text = edt( () -> component( w, JTextArea.class ).getText() );
            // The report must start with the server header and contain a service entry with mask
            // module=test;action=Echo.
            assertTrue( text.startsWith( "server Биллинг " ) && text.contains( "<service id=\"\" mask=\"module=test;action=Echo\" title=\"Echo\"/>" ), text );
        }, "OK" );
        edt( () -> panel.performAction( "devReport" ) );
        await( report );

        edt( () -> panel.performAction( "recheck" ) );
        // Recheck leaves two of the three rows.
        assertEquals( 2, rows( model ).size() );

        edt( () -> {
            // Deletes the selected module 9 record, leaving only the Kernel Echo row.
            model.setSelectedRow( model.getRows().stream().filter( r -> r.getModuleId().equals( "9" ) ).findFirst().orElseThrow() );
            panel.performAction( "deleteRecords" );
        } );
        assertEquals( Set.of( "Kernel Echo 0 Администратор [admin]" ), rows( model ) );

        var yes = answer( "Удалить все записи?", "Да" );
        edt( () -> panel.performAction( "deleteAllRecords" ) );
        await( yes );
        // Checks on the server that no unregistered record is left.
        assertEquals( 0, roleService.searchUnregRequestRecordList( null ).getPage().getRecordCount() );
    }

    /**
     * Строки таблицы незарегистрированных запросов: модуль, действие, договор, пользователь.
     */
    private static Set<String> rows( BGTableModel<UnregRequestRecord> model ) throws Exception {
        // Columns 1, 2, 5 and 6 are module, action, contract and user; joining them into a set
        // makes the comparison independent of row order, and identical rows collapse.
        List<String> modules = column( model, 1 );
        List<String> actions = column( model, 2 );
        List<String> contracts = column( model, 5 );
        List<String> users = column( model, 6 );
        Set<String> result = new java.util.HashSet<>();
        for( int i = 0; i < modules.size(); i++ ) {
            result.add( modules.get( i ) + " " + actions.get( i ) + " " + contracts.get( i ) + " " + users.get( i ) );
        }
        return result;
    }
}
