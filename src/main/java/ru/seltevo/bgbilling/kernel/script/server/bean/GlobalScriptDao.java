/*
 * Reads, writes and deletes rows of the global_script_link table through the one JDBC connection
 * passed to the constructor, which the caller keeps open and owns. Each public method prepares and
 * closes its own statement. list() and get() both hand their statement to the private
 * list(PreparedStatement), which turns each result row into a GlobalScriptLink. update() chooses
 * between INSERT and UPDATE from the link's id.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;

/**
 * Глобальные скрипты (таблица global_script_link).
 */
public class GlobalScriptDao {

    private final Connection con;

    public GlobalScriptDao( Connection con ) {
        this.con = con;
    }

    public List<GlobalScriptLink> list() throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, class_name FROM global_script_link ORDER BY id" ) ) {
            return list( ps );
        }
    }

    /**
     * Скрипт с кодом id, либо null.
     */
    public GlobalScriptLink get( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, class_name FROM global_script_link WHERE id=?" ) ) {
            ps.setInt( 1, id );
            List<GlobalScriptLink> result = list( ps );
            // Only the first row is used; when no row has this id, the result is null rather than
            // an exception.
            return result.isEmpty() ? null : result.get( 0 );
        }
    }

    /**
     * Добавляет скрипт с кодом 0 или изменяет существующий.
     */
    public void update( GlobalScriptLink link ) throws SQLException {
        // An id of 0 or below inserts a new row and leaves the key to the database; this method
        // does not read the new key back into link. For example, id 7 runs the UPDATE with 7 bound
        // as parameter 3.
        String query = link.getId() <= 0 ? "INSERT INTO global_script_link (title, class_name) VALUES (?, ?)"
                       : "UPDATE global_script_link SET title=?, class_name=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            // A null title is stored as an empty string. The class name is bound exactly as given.
            ps.setString( 1, link.getTitle() == null ? "" : link.getTitle() );
            ps.setString( 2, link.getClassName() );
            if( link.getId() > 0 ) {
                ps.setInt( 3, link.getId() );
            }
            ps.executeUpdate();
        }
    }

    public void delete( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM global_script_link WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Columns 1 to 3 map to id, title and class name. Rows keep the query's order, and a query
     * with no rows gives an empty list, never null.
     */
    private static List<GlobalScriptLink> list( PreparedStatement ps ) throws SQLException {
        List<GlobalScriptLink> result = new ArrayList<>();
        try( ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                GlobalScriptLink link = new GlobalScriptLink();
                link.setId( rs.getInt( 1 ) );
                link.setTitle( rs.getString( 2 ) );
                link.setClassName( rs.getString( 3 ) );
                result.add( link );
            }
        }
        return result;
    }
}
