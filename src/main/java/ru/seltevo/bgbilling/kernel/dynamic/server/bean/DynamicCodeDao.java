/*
 * Reads and writes the dynamic_code table through a connection that the caller supplies and that
 * stays open.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Исходные тексты классов динамического кода (таблица dynamic_code).
 */
public class DynamicCodeDao {

    private final Connection con;

    public DynamicCodeDao( Connection con ) {
        this.con = con;
    }

    /**
     * Все исходные тексты по имени класса.
     */
    public Map<String, String> sources() throws SQLException {
        // A LinkedHashMap keeps the ORDER BY class_name order, so callers iterate classes sorted
        // by name, and the map stays mutable for callers that add to it.
        Map<String, String> result = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT class_name, source FROM dynamic_code ORDER BY class_name" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.put( rs.getString( 1 ), rs.getString( 2 ) );
            }
        }
        return result;
    }

    /**
     * Исходный текст класса, либо null, если такого класса нет.
     */
    public String source( String className ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT source FROM dynamic_code WHERE class_name=?" ) ) {
            ps.setString( 1, className );
            try( ResultSet rs = ps.executeQuery() ) {
                // Null when no row matches; a stored NULL source also yields null.
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
    }

    public void update( String className, String source ) throws SQLException {
        // MySQL-style upsert: with a unique key on class_name, an existing row gets the new
        // source; otherwise a row is inserted.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO dynamic_code (class_name, source) VALUES (?, ?)"
                                                          + " ON DUPLICATE KEY UPDATE source=VALUES(source)" ) ) {
            ps.setString( 1, className );
            ps.setString( 2, source );
            ps.executeUpdate();
        }
    }
}
