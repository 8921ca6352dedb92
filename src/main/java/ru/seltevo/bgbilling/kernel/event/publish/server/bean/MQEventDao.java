/*
 * Reads and writes MQ publishing rules in the mq_event table over a connection handed in by the
 * caller, which this class neither commits nor closes. list returns one page of rules sorted by
 * title then id, together with the total row count. update picks INSERT or UPDATE from the rule id
 * and copies a generated key back into the bean. delete removes one row by id.
 */
package ru.seltevo.bgbilling.kernel.event.publish.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQDestination;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Правила публикации событий в MQ (таблица mq_event).
 */
public class MQEventDao {

    private final Connection con;

    public MQEventDao( Connection con ) {
        this.con = con;
    }

    /**
     * Правила по названию, страница page (null или размер 0 - все).
     */
    public SearchResult<MQEvent> list( Page page ) throws SQLException {
        // resultPage is used below without a null check, so SearchResult has to provide a Page
        // even when page is null.
        SearchResult<MQEvent> result = new SearchResult<>( page, null );
        Page resultPage = result.getPage();
        String query = "SELECT id, title, event, mq_server_id, destination, delivery_mode, priority, time_to_live"
                       + " FROM mq_event ORDER BY title, id";
        // A page size of 0 or less adds no LIMIT and returns all rows.
        if( resultPage.getPageSize() > 0 ) {
            query += " LIMIT ?, ?";
        }
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            if( resultPage.getPageSize() > 0 ) {
                // Page indexes start at 1: page 3 of size 20 gives offset (3 - 1) * 20 = 40 and at
                // most 20 rows, in the offset, count order of this LIMIT form.
                ps.setInt( 1, (resultPage.getPageIndex() - 1) * resultPage.getPageSize() );
                ps.setInt( 2, resultPage.getPageSize() );
            }
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                MQEvent event = new MQEvent();
                event.setId( rs.getInt( 1 ) );
                event.setTitle( rs.getString( 2 ) );
                event.setEvent( rs.getString( 3 ) );
                event.setMqServer( rs.getInt( 4 ) );
                event.setDestination( new MQDestination( rs.getString( 5 ) ) );
                event.setDeliveryMode( rs.getInt( 6 ) );
                event.setPriority( rs.getInt( 7 ) );
                event.setTimeToLive( rs.getLong( 8 ) );
                result.getList().add( event );
            }
        }
        // The count covers the whole table, not the page, so a client can work out how many pages
        // there are.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM mq_event" );
             ResultSet rs = ps.executeQuery() ) {
            rs.next();
            resultPage.setRecordCount( rs.getInt( 1 ) );
        }
        return result;
    }

    /**
     * Добавляет правило с кодом 0 (ему присваивается новый код) или изменяет существующее.
     */
    public void update( MQEvent event ) throws SQLException {
        // With INSERT the id column is left to the database; with UPDATE the id becomes the eighth
        // parameter.
        String query = event.getId() <= 0
                       ? "INSERT INTO mq_event (title, event, mq_server_id, destination, delivery_mode, priority, time_to_live)"
                         + " VALUES (?, ?, ?, ?, ?, ?, ?)"
                       : "UPDATE mq_event SET title=?, event=?, mq_server_id=?, destination=?, delivery_mode=?, priority=?,"
                         + " time_to_live=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) ) {
            // A null title, event or destination is stored as an empty string, so these three
            // columns never receive SQL NULL from here.
            ps.setString( 1, event.getTitle() == null ? "" : event.getTitle() );
            ps.setString( 2, event.getEvent() == null ? "" : event.getEvent() );
            ps.setInt( 3, event.getMqServer() );
            ps.setString( 4, event.getDestination() == null ? "" : event.getDestination().toString() );
            ps.setInt( 5, event.getDeliveryMode() );
            ps.setInt( 6, event.getPriority() );
            ps.setLong( 7, event.getTimeToLive() );
            if( event.getId() > 0 ) {
                ps.setInt( 8, event.getId() );
            }
            ps.executeUpdate();
            // After an INSERT the new key is copied into the bean; if the driver returns none, the
            // id stays 0 or less.
            if( event.getId() <= 0 ) {
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    if( rs.next() ) {
                        event.setId( rs.getInt( 1 ) );
                    }
                }
            }
        }
    }

    /**
     * An id with no row deletes nothing and raises no error.
     */
    public void delete( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM mq_event WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }
}
