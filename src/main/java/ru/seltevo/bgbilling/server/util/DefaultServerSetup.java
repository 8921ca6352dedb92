/*
 * Holds server settings read once from a UTF-8 key=value file and answers lookups where a JVM
 * system property wins over the file value, which wins over the caller's default. The typed
 * getters and getDBConnection all go through get, so this precedence also applies to numbers,
 * flags and database credentials.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Настройки сервера из файла "ключ=значение" (UTF-8); системные свойства JVM с теми же ключами их
 * перекрывают; соединения с БД по ним.
 */
public class DefaultServerSetup {

    protected final Properties properties = new Properties();

    public DefaultServerSetup( String fileName ) {
        Path path = Path.of( fileName );
        // A missing file is not an error: lookups then use only system properties and defaults.
        if( Files.exists( path ) ) {
            try( Reader in = Files.newBufferedReader( path, StandardCharsets.UTF_8 ) ) {
                properties.load( in );
            }
            catch( IOException e ) {
                // A read failure is rethrown unchecked, so construction fails instead of yielding
                // partial settings.
                throw new IllegalStateException( "Не удалось прочитать " + fileName, e );
            }
        }
    }

    public String get( String key ) {
        return get( key, null );
    }

    public String get( String key, String def ) {
        // The file value, or def, becomes the fallback of System.getProperty, so a key set both in
        // the file and with -D returns the -D value.
        return System.getProperty( key, properties.getProperty( key, def ) );
    }

    public int getInt( String key, int def ) {
        try {
            // Surrounding spaces are trimmed; a non-numeric value such as "8x" falls into the
            // catch and yields def.
            return Integer.parseInt( get( key, String.valueOf( def ) ).trim() );
        }
        catch( NumberFormatException e ) {
            return def;
        }
    }

    public boolean getBoolean( String key, boolean def ) {
        String value = get( key );
        // "1" and "true" in any case give true, and any other present value, "yes" included, gives
        // false; def applies only when the key is absent.
        return value == null ? def : "1".equals( value.trim() ) || Boolean.parseBoolean( value.trim() );
    }

    public Connection getDBConnection() throws SQLException {
        // Each call opens a new connection that the caller must close.
        return DriverManager.getConnection( get( "db.url", "jdbc:mariadb://localhost:3306/billing" ), get( "db.user", "billing" ),
                                            get( "db.pswd", "billing" ) );
    }
}
