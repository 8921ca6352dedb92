/*
 * JDBC access to behaviour scripts, event types and handler links over a connection that the
 * caller owns. Handlers with script_id 0 are global; other handlers belong to a script and apply
 * through contract_script assignments. eventLinkList is the lookup used when an event fires, and
 * the other methods serve the editor. Both handler queries select the same five columns and share
 * links() to build beans.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты поведения (event_script), типы событий (event_type) и обработчики событий
 * (event_script_link).
 */
public class EventScriptDao {

    /**
     * Not closed here; the caller controls its lifetime and any transaction.
     */
    private final Connection con;

    public EventScriptDao( Connection con ) {
        this.con = con;
    }

    /**
     * Sorted by title, with id breaking ties between equal titles.
     */
    public List<IdTitle> scriptList() throws SQLException {
        List<IdTitle> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM event_script ORDER BY title, id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        return result;
    }

    /**
     * Добавляет скрипт (id 0) или переименовывает его; возвращает код скрипта.
     */
    public int updateScript( int id, String title ) throws SQLException {
        // A positive id renames that row and returns the same id; 0 or a negative id inserts a new
        // row.
        if( id > 0 ) {
            try( PreparedStatement ps = con.prepareStatement( "UPDATE event_script SET title=? WHERE id=?" ) ) {
                ps.setString( 1, title );
                ps.setInt( 2, id );
                ps.executeUpdate();
            }
            return id;
        }
        // The returned id is the key the database generated for the insert, read back through
        // RETURN_GENERATED_KEYS.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO event_script (title) VALUES (?)", PreparedStatement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, title );
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() ) {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    /**
     * Удаляет скрипт и его обработчики.
     */
    public void deleteScript( int id ) throws SQLException {
        // Handlers are deleted before the script row, so once both statements run no link keeps
        // the removed script id.
        for( String query : new String[] { "DELETE FROM event_script_link WHERE script_id=?", "DELETE FROM event_script WHERE id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Типы событий по модулю и названию.
     *
     * @param contractOnly только события, затрагивающие договоры
     * @param withModules с событиями экземпляров модулей, иначе только ядра
     */
    public List<EventType> eventTypeList( boolean contractOnly, boolean withModules ) throws SQLException {
        List<EventType> result = new ArrayList<>();
        // Each flag switches its filter off. contractOnly false binds 0, so ?=0 admits every row,
        // while true keeps only contract=1. withModules true binds 1 and lets every module pass,
        // while false keeps only module_id 0, the kernel.
        try( PreparedStatement ps = con.prepareStatement( "SELECT module_id, event_id, title FROM event_type"
                                                          + " WHERE (contract=1 OR ?=0) AND (module_id=0 OR ?=1) ORDER BY module_id, title" ) ) {
            ps.setInt( 1, contractOnly ? 1 : 0 );
            ps.setInt( 2, withModules ? 1 : 0 );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    EventType type = new EventType();
                    type.setModuleId( rs.getInt( 1 ) );
                    type.setEventId( rs.getString( 2 ) );
                    type.setTitle( rs.getString( 3 ) );
                    result.add( type );
                }
            }
        }
        return result;
    }

    public List<EventScriptLink> linkList( int scriptId ) throws SQLException {
        // scriptId 0 returns the global handlers; results are in id order.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, script_id, title, event_key, class_name FROM event_script_link"
                                                          + " WHERE script_id=? ORDER BY id" ) ) {
            ps.setInt( 1, scriptId );
            return links( ps );
        }
    }

    /**
     * Обработчики события с ключом eventKey: глобальные и скриптов, которые на время time назначены
     * договорам, привязанным к клиенту customerId.
     */
    public List<EventScriptLink> eventLinkList( String eventKey, int customerId, LocalDateTime time ) throws SQLException {
        // Global handlers (script_id 0) match on the key alone. A script's handlers match when a
        // contract linked to customerId has that script assigned at time. The customer link ends
        // exclusively at an exact instant, while the script assignment ends inclusively on a whole
        // date. So an assignment ending on the event's day still applies, but a customer link
        // ending exactly at the event's instant does not.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, script_id, title, event_key, class_name FROM event_script_link"
                                                          + " WHERE event_key=? AND (script_id=0 OR script_id IN (SELECT s.script_id FROM contract_script s"
                                                          + " JOIN customer_link l ON l.contract_id=s.cid WHERE l.customer_id=? AND l.date1<=?"
                                                          + " AND (l.date2 IS NULL OR l.date2>?) AND s.date1<=? AND (s.date2 IS NULL OR s.date2>=?))) ORDER BY id" ) ) {
            ps.setString( 1, eventKey );
            ps.setInt( 2, customerId );
            // Parameters 3 and 4 bound the customer link by the exact time; 5 and 6 bound the
            // script assignment by the date part only.
            ps.setTimestamp( 3, Timestamp.valueOf( time ) );
            ps.setTimestamp( 4, Timestamp.valueOf( time ) );
            ps.setDate( 5, Date.valueOf( time.toLocalDate() ) );
            ps.setDate( 6, Date.valueOf( time.toLocalDate() ) );
            return links( ps );
        }
    }

    /**
     * Column positions 1 to 5 must match the select list of both linkList and eventLinkList.
     */
    private static List<EventScriptLink> links( PreparedStatement ps ) throws SQLException {
        List<EventScriptLink> result = new ArrayList<>();
        try( ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                EventScriptLink link = new EventScriptLink();
                link.setId( rs.getInt( 1 ) );
                link.setScriptId( rs.getInt( 2 ) );
                link.setTitle( rs.getString( 3 ) );
                link.setEventKey( rs.getString( 4 ) );
                link.setClassName( rs.getString( 5 ) );
                result.add( link );
            }
        }
        return result;
    }

    /**
     * Добавляет обработчик с кодом 0 или изменяет существующий.
     */
    public void updateLink( EventScriptLink link ) throws SQLException {
        // An id of 0 or less inserts the handler and lets the database assign the id; a positive
        // id updates that row's script, title, key and class.
        String query = link.getId() <= 0 ? "INSERT INTO event_script_link (script_id, title, event_key, class_name) VALUES (?, ?, ?, ?)"
                       : "UPDATE event_script_link SET script_id=?, title=?, event_key=?, class_name=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.setInt( 1, link.getScriptId() );
            ps.setString( 2, link.getTitle() );
            ps.setString( 3, link.getEventKey() );
            ps.setString( 4, link.getClassName() );
            // Only the update has a fifth placeholder for the id; the insert has four.
            if( link.getId() > 0 ) {
                ps.setInt( 5, link.getId() );
            }
            ps.executeUpdate();
        }
    }

    /**
     * Deletes a single handler by id; an unknown id changes nothing.
     */
    public void deleteLink( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM event_script_link WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }
}
