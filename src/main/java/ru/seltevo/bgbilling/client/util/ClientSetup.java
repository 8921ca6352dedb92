/*
 * Per-user client settings held in a lazily created singleton, backed by a properties file under
 * the user's home. The file is loaded once in the constructor. Each write of a string, number,
 * boolean or character is stored as text and rewrites the whole file at once. Other objects go
 * only into an in-memory map. A key lives either in the properties or in that map: each put
 * removes it from the other side. Read and write methods synchronize on the instance.
 */
package ru.seltevo.bgbilling.client.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Настройки клиента пользователя: файл ~/.bgbilling/client.properties, читается один раз.
 * Строки, числа и логические значения сохраняются в файл сразу при записи; прочие объекты
 * хранятся только до конца работы клиента.
 */
public final class ClientSetup {

    private static ClientSetup instance;

    private final Path file;
    private final Properties properties = new Properties();
    private final Map<String, Object> objects = new HashMap<>();

    private ClientSetup( Path file ) {
        this.file = file;
        // A missing file simply leaves the settings empty. A read error is printed to stderr and
        // does not stop the client.
        if( Files.isRegularFile( file ) ) {
            try( Reader reader = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) ) {
                properties.load( reader );
            }
            catch( IOException e ) {
                System.err.println( "Не удалось прочитать настройки клиента " + file + ": " + e );
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ClientSetup getInstance() {
        if( instance == null ) {
            instance = new ClientSetup( Path.of( System.getProperty( "user.home" ), ".bgbilling", "client.properties" ) );
        }
        return instance;
    }

    public synchronized String get( String key, String def ) {
        return properties.getProperty( key, def );
    }

    public synchronized int getInt( String key, int def ) {
        String value = properties.getProperty( key );
        try {
            // The value is trimmed, so " 42 " gives 42. A missing key or text such as "abc"
            // returns def.
            return value == null ? def : Integer.parseInt( value.trim() );
        }
        catch( NumberFormatException e ) {
            return def;
        }
    }

    /**
     * Goes through putObject, so a String is written to the file right away and null removes the
     * key.
     */
    public void set( String key, String value ) {
        putObject( key, value );
    }

    /**
     * Сохраняет настройки в файл (строковые значения и так сохраняются сразу при записи).
     */
    public synchronized void saveUserConfig() {
        save();
    }

    /**
     * Записывает значение ключа; null удаляет ключ.
     */
    public synchronized void putObject( String key, Object value ) {
        if( value == null ) {
            objects.remove( key );
            // The file is rewritten only if the key really was stored there, so removing an absent
            // key causes no write.
            if( properties.remove( key ) != null ) {
                save();
            }
        }
        else if( value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character ) {
            objects.remove( key );
            // Stored as text: Boolean.TRUE becomes "true" and 15 becomes "15". getInt can parse
            // the latter back.
            properties.setProperty( key, String.valueOf( value ) );
            save();
        }
        else {
            // Such values are never written to the file and are lost when the client exits.
            objects.put( key, value );
        }
    }

    private void save() {
        try {
            // Creates the settings folder on the first save, when it does not exist yet.
            Files.createDirectories( file.getParent() );
            try( Writer writer = Files.newBufferedWriter( file, StandardCharsets.UTF_8 ) ) {
                properties.store( writer, "Настройки клиента" );
            }
        }
        catch( IOException e ) {
            // A failed write leaves the new value in memory only, and the error is printed to
            // stderr.
            System.err.println( "Не удалось сохранить настройки клиента " + file + ": " + e );
        }
    }
}
