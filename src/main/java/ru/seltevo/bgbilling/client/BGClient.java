/*
 * Runs the billing desktop client. main takes the server address, and login retries a connection
 * dialog until ClientContext.connect accepts the credentials or the user gives up; only after that
 * is the main window built on the Swing event thread. createFrame fills the shared static frame
 * and tabs, and wires each menu item through addScreen to openTab with a supplier, so a screen is
 * constructed only when its tab is first opened and later picks just select that tab. Toolbar
 * buttons send a command code to performTabCommand, which dispatches it to the selected tab
 * according to its panel type. openTab, openTabPanel and performTabCommand read tabs, so
 * createFrame must run before any of them.
 */
package ru.seltevo.bgbilling.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import java.util.function.Supplier;


import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;


import ru.seltevo.bgbilling.kernel.contract.loader.client.ContractLoaderPanel;
import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.certificate.client.CertificateManagerPanel;
import ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMap;
import ru.seltevo.bgbilling.kernel.bgsecure.client.UserRightsPanel;
import ru.seltevo.bgbilling.kernel.contract.object.client.ListValueDirectory;
import ru.seltevo.bgbilling.kernel.contract.object.client.ObjectParamDirectory;
import ru.seltevo.bgbilling.kernel.contract.object.client.ObjectTypeDirectory;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternEditor;
import ru.seltevo.bgbilling.kernel.contract.search.client.ContractSearchPanel;
import ru.seltevo.bgbilling.kernel.contract.status.client.ContractStatusMonitorPanel;
import ru.seltevo.bgbilling.kernel.database.client.DatabaseMonitor;
import ru.seltevo.bgbilling.kernel.event.publish.client.MQDirectoryPanel;
import ru.seltevo.bgbilling.kernel.script.client.EventScriptTabPanel;
import ru.seltevo.bgbilling.kernel.script.client.GlobalScriptPanel;
import ru.seltevo.bgbilling.kernel.search.client.SearchConfigManager;
import ru.seltevo.bgbilling.kernel.tariff.option.client.TariffOptionServiceConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPanel;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPlanGroupEditor;
import ru.seltevo.bgbilling.kernel.task.client.SchedulerStatisticPanel;
import ru.seltevo.bgbilling.kernel.task.client.SchedulerTaskPanel;
import ru.seltevo.bgbilling.modules.phone.client.ServiceConfigPhoneCostMap;
import ru.seltevo.common.client.AbstractBGUPanel;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

/**
 * Клиент биллинга: вход на сервер и главное окно с меню, экраны которого открываются
 * вкладками.
 */
public class BGClient {

    /** Экземпляр модуля телефонии (таблица module). */
    private static final int PHONE_MODULE_ID = 2;

    /**
     * Set by createFrame; getFrame returns null until then.
     */
    private static JFrame frame;
    private static JTabbedPane tabs;

    static {
        // The static initializer sets these option-pane captions before main runs, so they already
        // apply to the login dialog and to every later JOptionPane.
        UIManager.put( "OptionPane.yesButtonText", "Да" );
        UIManager.put( "OptionPane.noButtonText", "Нет" );
        UIManager.put( "OptionPane.cancelButtonText", "Отмена" );
    }

    public static JFrame getFrame() {
        return frame;
    }

    /**
     * Диалог входа: адрес сервера, логин, пароль. Повторяется, пока вход не удастся или
     * пользователь не откажется; возвращает, удался ли вход.
     */
    public static boolean login( String server ) {
        // The fields and the panel are built once, outside the retry loop, so after a failed
        // attempt the dialog reopens with the typed values still in place.
        JTextField address = new JTextField( server, 25 );
        JTextField login = new JTextField( 25 );
        JPasswordField password = new JPasswordField( 25 );
        JPanel panel = new JPanel( new GridBagLayout() );
        String[] labels = { "Сервер:", "Логин:", "Пароль:" };
        JTextField[] fields = { address, login, password };
        // labels and fields are paired by index: row i puts its label in column 0 and its field in
        // column 1, and only the field column takes extra width (weightx 1.0) and fills
        // horizontally.
        for( int i = 0; i < fields.length; i++ ) {
            panel.add( new JLabel( labels[i] ), new GridBagConstraints( 0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                        GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            panel.add( fields[i], new GridBagConstraints( 1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
        }
        // Any result other than OK, including closing the dialog window, ends the loop, and the
        // method returns false.
        while( JOptionPane.showConfirmDialog( null, panel, "Вход в биллинг", JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION ) {
            // A null result means the connection succeeded; any other value is shown as the error
            // text. Address and login are trimmed, but the password is passed exactly as typed.
            String error = ClientContext.connect( address.getText().trim(), login.getText().trim(), new String( password.getPassword() ) );
            if( error == null ) {
                return true;
            }
            // After the message, the loop shows the same dialog again for another attempt.
            JOptionPane.showMessageDialog( null, error, "Ошибка входа", JOptionPane.ERROR_MESSAGE );
        }
        return false;
    }

    /**
     * Главное окно: меню экранов, панель инструментов, передающая команды открытой вкладке, и
     * вкладки экранов.
     */
    public static JFrame createFrame() {
        // This overwrites the static fields, so after a second call openTab and performTabCommand
        // would work only on the new window.
        frame = new JFrame( "Биллинг" );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        tabs = new JTabbedPane();

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        // Each pair is a command code followed by its button caption; only the code reaches
        // performTabCommand.
        String[][] commands = { { "refresh", "Обновить" }, { "new", "Добавить" }, { "edit", "Редактировать" }, { "delete", "Удалить" } };
        for( String[] command : commands ) {
            JButton button = new JButton( command[1] );
            // Each listener captures its own loop variable, so each button keeps its own code.
            button.addActionListener( e -> performTabCommand( command[0] ) );
            toolBar.add( button );
        }
        frame.getContentPane().add( toolBar, BorderLayout.NORTH );
        frame.getContentPane().add( tabs, BorderLayout.CENTER );

        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu( "Файл" );
        JMenuItem exit = new JMenuItem( "Выход" );
        exit.addActionListener( e -> frame.dispose() );
        file.add( exit );
        menuBar.add( file );

        JMenu settings = new JMenu( "Настройки" );
        // Constructor references defer construction: the screen is created only when openTab first
        // needs it.
        addScreen( settings, "Настройка поиска", SearchConfigManager::new );
        addScreen( settings, "Тарифные опции", () -> {
            // This screen gets a kernel context and queues its first refresh with
            // addAfterJbInitTask instead of calling performAction here, so the load waits for the
            // panel's own setup; several screens below follow the same pattern.
            TariffOptionServiceConfig panel = new TariffOptionServiceConfig( new ClientContext( "kernel", 0, 0, "" ) );
            panel.addAfterJbInitTask( () -> panel.performAction( "refresh" ) );
            return panel;
        } );
        menuBar.add( settings );

        JMenu service = new JMenu( "Сервис" );
        addScreen( service, "База данных", DatabaseMonitor::new );
        addScreen( service, "Публикация событий в MQ", MQDirectoryPanel::new );
        addScreen( service, "Скрипты поведения", EventScriptTabPanel::new );
        addScreen( service, "Глобальные скрипты", () -> {
            GlobalScriptPanel panel = new GlobalScriptPanel();
            panel.addAfterJbInitTask( () -> panel.performAction( "refresh" ) );
            return panel;
        } );
        addScreen( service, "Планировщик заданий", SchedulerTaskPanel::new );
        addScreen( service, "Статистика планировщика", () -> {
            // экран загружает журнал только по изменению фильтра, поэтому первый раз - после построения
            SchedulerStatisticPanel panel = new SchedulerStatisticPanel( new ClientContext( "kernel", 0, 0, "" ) );
            panel.addAfterJbInitTask( () -> panel.performAction( "refresh" ) );
            return panel;
        } );
        menuBar.add( service );

        JMenu contract = new JMenu( "Договор" );
        addScreen( contract, "Поиск договоров", ContractSearchPanel::new );
        JMenuItem byTitle = new JMenuItem( "Открыть договор по номеру..." );
        // This item opens no tab itself; ClientUtils.openContractByTitle handles the request.
        byTitle.addActionListener( e -> ClientUtils.openContractByTitle() );
        contract.add( byTitle );
        addScreen( contract, "Шаблоны договоров", PatternEditor::new );
        addScreen( contract, "Загрузчик договоров", ContractLoaderPanel::new );
        addScreen( contract, "Монитор статусов", () -> {
            ContractStatusMonitorPanel panel = new ContractStatusMonitorPanel();
            panel.addAfterJbInitTask( () -> panel.performAction( "refresh" ) );
            return panel;
        } );
        menuBar.add( contract );

        JMenu directories = new JMenu( "Справочники" );
        // loaded calls trySetData inside the supplier, so the data is requested while the tab is
        // being created rather than queued as for the neighbouring screen.
        addScreen( directories, "Типы объектов", () -> loaded( new ObjectTypeDirectory() ) );
        addScreen( directories, "Параметры объектов", () -> {
            ObjectParamDirectory panel = new ObjectParamDirectory();
            panel.addAfterJbInitTask( () -> panel.performAction( "refresh" ) );
            return panel;
        } );
        addScreen( directories, "Значения списков объектов", () -> loaded( new ListValueDirectory() ) );
        menuBar.add( directories );

        JMenu modules = new JMenu( "Модули" );
        JMenu phone = new JMenu( "Телефония" );
        // A single context for module instance PHONE_MODULE_ID is created once per createFrame
        // call and shared by both phone screens.
        ClientContext phoneContext = new ClientContext( "phone", PHONE_MODULE_ID, 0, "" );
        // ServiceConfigTabbedPanel.create receives the context and the constructor of the panel it
        // hosts.
        addScreen( phone, "Группы диапазонов", () -> ServiceConfigTabbedPanel.create( phoneContext, ServiceConfigRangeMap::new ) );
        addScreen( phone, "Карты цен", () -> ServiceConfigTabbedPanel.create( phoneContext, ServiceConfigPhoneCostMap::new ) );
        modules.add( phone );
        menuBar.add( modules );

        JMenu admin = new JMenu( "Администрирование" );
        addScreen( admin, "Права пользователей", UserRightsPanel::new );
        addScreen( admin, "Сертификаты", CertificateManagerPanel::new );
        menuBar.add( admin );

        JMenu tariff = new JMenu( "Тарифы" );
        addScreen( tariff, "Тарифные планы", TariffPanel::new );
        addScreen( tariff, "Группы тарифов", TariffPlanGroupEditor::new );
        menuBar.add( tariff );

        frame.setJMenuBar( menuBar );
        frame.setSize( 1024, 768 );
        frame.setLocationRelativeTo( null );
        return frame;
    }

    /**
     * Панель BGPanel с загруженными данными.
     */
    private static BGPanel loaded( BGPanel panel ) {
        // Requests data before the panel is returned to openTab and placed in a tab.
        panel.trySetData();
        return panel;
    }

    /**
     * The title is both the menu text and the key openTab uses to find an existing tab, so two
     * items with the same title would share one tab.
     */
    private static void addScreen( JMenu menu, String title, Supplier<Component> screen ) {
        JMenuItem item = new JMenuItem( title );
        item.addActionListener( e -> openTab( title, screen ) );
        menu.add( item );
    }

    /**
     * Показывает вкладку title, создавая её экран при первом открытии.
     */
    public static void openTab( String title, Supplier<Component> screen ) {
        // indexOfTab gives the first tab whose title equals title, or -1 when none does.
        int index = tabs.indexOfTab( title );
        if( index < 0 ) {
            // The supplier runs only on this branch, so each screen is built once for its tab.
            tabs.addTab( title, screen.get() );
            // addTab appends, so the new tab is the last one; with three tabs open, it lands at
            // index 3.
            index = tabs.getTabCount() - 1;
        }
        tabs.setSelectedIndex( index );
    }

    /**
     * Показывает вкладку с кодом tabId, создавая её при первом открытии; заголовок - заголовок
     * вкладки.
     */
    public static void openTabPanel( String tabId, Supplier<BGTabPanel> screen ) {
        // Tabs are matched by getTabId rather than by title, so two panels with the same title but
        // different ids open as separate tabs.
        for( int i = 0; i < tabs.getTabCount(); i++ ) {
            if( tabs.getComponentAt( i ) instanceof BGTabPanel panel && tabId.equals( panel.getTabId() ) ) {
                tabs.setSelectedIndex( i );
                return;
            }
        }
        // When no tab matches, the supplier builds the panel, and its own title becomes the tab
        // text.
        BGTabPanel panel = screen.get();
        tabs.addTab( panel.getTabTitle(), panel );
        tabs.setSelectedComponent( panel );
    }

    /**
     * Передаёт команду панели инструментов открытой вкладке.
     */
    private static void performTabCommand( String command ) {
        // With no tab open this is null, no instanceof check passes, and the command is dropped.
        Component tab = tabs.getSelectedComponent();
        // The branches are tried in this order, so a component matching several types is handled
        // by the first match. AbstractBGUPanel receives the code unchanged, while the other types
        // map it to their own methods.
        if( tab instanceof AbstractBGUPanel ) {
            ((AbstractBGUPanel)tab).performAction( command );
        }
        else if( tab instanceof BGTabPanel ) {
            BGTabPanel panel = (BGTabPanel)tab;
            // Any code other than refresh, new or edit falls through to deleteItem; the only other
            // code the toolbar sends is delete.
            switch( command ) {
                case "refresh" -> panel.trySetData();
                case "new" -> panel.newItem();
                case "edit" -> panel.editItem();
                default -> panel.deleteItem();
            }
        }
        else if( tab instanceof BGPanel ) {
            BGPanel panel = (BGPanel)tab;
            switch( command ) {
                case "refresh" -> panel.trySetData();
                case "new" -> panel.newItem();
                case "edit" -> panel.editItem();
                default -> panel.deleteItem();
            }
        }
        else if( tab instanceof AbstractTabPanel ) {
            AbstractTabPanel panel = (AbstractTabPanel)tab;
            switch( command ) {
                // For AbstractTabPanel, refresh calls setData, unlike the trySetData used in the
                // two branches above.
                case "refresh" -> panel.setData();
                case "new" -> panel.newItem();
                case "edit" -> panel.editItem();
                default -> panel.deleteItem();
            }
        }
    }

    public static void main( String[] args ) throws Exception {
        // The server address is the first command-line argument, otherwise the server system
        // property, otherwise a built-in default.
        String server = args.length > 0 ? args[0] : System.getProperty( "server", "http://localhost:8080" );
        if( !login( server ) ) {
            // A declined login exits with status 0 without building any window.
            System.exit( 0 );
        }
        // Login ran on the main thread; the frame is built and shown on the event dispatch thread,
        // and invokeAndWait returns only after that has finished.
        SwingUtilities.invokeAndWait( () -> createFrame().setVisible( true ) );
    }
}
