package ru.seltevo.bgbilling.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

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
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Клиент биллинга: вход на сервер и главное окно с меню, экраны которого открываются
 * вкладками.
 */
public class BGClient {

    private static JFrame frame;
    private static JTabbedPane tabs;

    public static JFrame getFrame() {
        return frame;
    }

    /**
     * Диалог входа: адрес сервера, логин, пароль. Повторяется, пока вход не удастся или
     * пользователь не откажется; возвращает, удался ли вход.
     */
    public static boolean login( String server ) {
        JTextField address = new JTextField( server, 25 );
        JTextField login = new JTextField( 25 );
        JPasswordField password = new JPasswordField( 25 );
        JPanel panel = new JPanel( new GridBagLayout() );
        String[] labels = { "Сервер:", "Логин:", "Пароль:" };
        JTextField[] fields = { address, login, password };
        for( int i = 0; i < fields.length; i++ ) {
            panel.add( new JLabel( labels[i] ), new GridBagConstraints( 0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                        GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            panel.add( fields[i], new GridBagConstraints( 1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
        }
        while( JOptionPane.showConfirmDialog( null, panel, "Вход в биллинг", JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION ) {
            String error = ClientContext.connect( address.getText().trim(), login.getText().trim(), new String( password.getPassword() ) );
            if( error == null ) {
                return true;
            }
            JOptionPane.showMessageDialog( null, error, "Ошибка входа", JOptionPane.ERROR_MESSAGE );
        }
        return false;
    }

    /**
     * Главное окно с меню.
     */
    public static JFrame createFrame() {
        frame = new JFrame( "Биллинг" );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        tabs = new JTabbedPane();
        frame.getContentPane().add( tabs, BorderLayout.CENTER );

        JMenuBar menuBar = new JMenuBar();
        JMenu file = new JMenu( "Файл" );
        JMenuItem exit = new JMenuItem( "Выход" );
        exit.addActionListener( e -> frame.dispose() );
        file.add( exit );
        menuBar.add( file );
        frame.setJMenuBar( menuBar );

        frame.setSize( 1024, 768 );
        frame.setLocationRelativeTo( null );
        return frame;
    }

    public static void main( String[] args ) throws Exception {
        String server = args.length > 0 ? args[0] : System.getProperty( "server", "http://localhost:8080" );
        if( !login( server ) ) {
            System.exit( 0 );
        }
        SwingUtilities.invokeAndWait( () -> createFrame().setVisible( true ) );
    }
}
