/*
 * Reads and writes MQ servers in the mq_server table over the caller's connection, which this
 * class neither commits nor closes. It follows the same steps as the rule DAO: a paged list plus a
 * total count, insert-or-update by id with the generated key copied back, and delete by id.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Серверы MQ (таблица mq_server).
 */
public class MQServerDao {

    private final Connection con;

    public MQServerDao( Connection con ) {
        this.con = con;
    }

    /**
     * Серверы по названию, страница page (null или размер 0 - все).
     */
    public SearchResult<MQServer> list( Page page ) throws SQLException {
        // SearchResult has to supply a Page even for a null page, because resultPage is used at
        // once without a check.
        SearchResult<MQServer> result = new SearchResult<>( page, null );
        Page resultPage = result.getPage();
        String query = "SELECT id, title, url, user_name, user_password FROM mq_server ORDER BY title, id";
        if( resultPage.getPageSize() > 0 ) {
            query += " LIMIT ?, ?";
        }
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            if( resultPage.getPageSize() > 0 ) {
                // The offset is (pageIndex - 1) * pageSize: page 2 of size 50 skips 50 rows and
                // returns at most 50.
                ps.setInt( 1, (resultPage.getPageIndex() - 1) * resultPage.getPageSize() );
                ps.setInt( 2, resultPage.getPageSize() );
            }
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                MQServer server = new MQServer();
                server.setId( rs.getInt( 1 ) );
                server.setTitle( rs.getString( 2 ) );
                server.setUrl( rs.getString( 3 ) );
                server.setUserName( rs.getString( 4 ) );
                // The password is read back exactly as stored, the same as the other text columns.
                server.setUserPassword( rs.getString( 5 ) );
                result.getList().add( server );
            }
        }
        // The total counts every server, whatever page was requested.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM mq_server" );
             ResultSet rs = ps.executeQuery() ) {
            rs.next();
            resultPage.setRecordCount( rs.getInt( 1 ) );
        }
        return result;
    }

    /**
     * Добавляет сервер с кодом 0 (ему присваивается новый код) или изменяет существующий.
     */
    public void update( MQServer server ) throws SQLException {
        // An id of 0 or less means a new server; the UPDATE form takes the id as its fifth
        // parameter.
        String query = server.getId() <= 0 ? "INSERT INTO mq_server (title, url, user_name, user_password) VALUES (?, ?, ?, ?)"
                       : "UPDATE mq_server SET title=?, url=?, user_name=?, user_password=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) ) {
            // nvl turns each null string into an empty one before binding.
            ps.setString( 1, nvl( server.getTitle() ) );
            ps.setString( 2, nvl( server.getUrl() ) );
            ps.setString( 3, nvl( server.getUserName() ) );
            ps.setString( 4, nvl( server.getUserPassword() ) );
            if( server.getId() > 0 ) {
                ps.setInt( 5, server.getId() );
            }
            ps.executeUpdate();
            // Only an INSERT reads back a key, and it is set on the passed bean so the caller sees
            // the new id.
            if( server.getId() <= 0 ) {
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    if( rs.next() ) {
                        server.setId( rs.getInt( 1 ) );
                    }
                }
            }
        }
    }

    /**
     * Deleting a missing id affects no rows and raises nothing.
     */
    public void delete( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM mq_server WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    private static String nvl( String value ) {
        return value == null ? "" : value;
    }
}
