package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Настройки сервера из data/data.properties (путь меняет системное свойство "setup.file") и
 * соединения с БД по ним.
 */
public class Setup extends DefaultServerSetup {

    private static Setup instance;

    private Setup() {
        super( System.getProperty( "setup.file", "data/data.properties" ) );
    }

    public static synchronized Setup getSetup() {
        if( instance == null ) {
            instance = new Setup();
        }
        return instance;
    }

    public Connection getDBConnection() throws SQLException {
        return DriverManager.getConnection( get( "db.url", "jdbc:mariadb://localhost:3306/billing" ), get( "db.user", "billing" ),
                                            get( "db.pswd", "billing" ) );
    }
}
