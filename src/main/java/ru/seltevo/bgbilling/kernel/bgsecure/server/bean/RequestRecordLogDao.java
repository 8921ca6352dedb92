/*
 * Keeps recordings of user actions: one row per recording with start and end times, plus the
 * actions captured in it. start opens a recording with no end time. While a recording is open,
 * addAction copies each action into every open recording of that user, and stop closes them all.
 * list loads recordings with their actions, updateActions replaces one recording's action set, and
 * delete removes a recording with its actions.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;

/**
 * Записи действий пользователей (request_record_log) и их действия (request_record_action).
 */
public class RequestRecordLogDao {

    private final Connection con;

    public RequestRecordLogDao( Connection con ) {
        this.con = con;
    }

    /**
     * Все записи с действиями, новые первыми.
     */
    public List<RequestRecordLog> list() throws SQLException {
        // Ordered newest id first; the map lets action rows find their recording by log_id.
        Map<Integer, RequestRecordLog> logs = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, user_id, title, start_time, end_time FROM request_record_log ORDER BY id DESC" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                RequestRecordLog log = new RequestRecordLog();
                log.setId( rs.getInt( 1 ) );
                log.setUserId( rs.getInt( 2 ) );
                log.setTitle( rs.getString( 3 ) );
                log.setStartRecordingTime( rs.getTimestamp( 4 ) );
                log.setEndRecordingTime( rs.getTimestamp( 5 ) );
                logs.put( log.getId(), log );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "SELECT log_id, module_id, action_id, description, service, operation"
            + " FROM request_record_action ORDER BY module_id, action_id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                // Actions of recordings not in the map are skipped; each recording's actions end
                // up sorted by module, then action id.
                RequestRecordLog log = logs.get( rs.getInt( 1 ) );
                if( log != null ) {
                    log.getActions().add( new RecordAction( rs.getString( 2 ), rs.getInt( 3 ), rs.getString( 4 ), rs.getString( 5 ), rs.getString( 6 ) ) );
                }
            }
        }
        return new ArrayList<>( logs.values() );
    }

    public void start( int userId, String title ) throws SQLException {
        // end_time stays NULL, which marks the recording as open for addAction and stop. Starting
        // again before stop leaves two open recordings, and both receive later actions.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO request_record_log (user_id, title, start_time) VALUES (?, ?, NOW())" ) ) {
            ps.setInt( 1, userId );
            ps.setString( 2, title );
            ps.executeUpdate();
        }
    }

    /**
     * Завершает идущие записи пользователя.
     */
    public void stop( int userId ) throws SQLException {
        // Closes every open recording of the user at once; with none open, nothing changes.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE request_record_log SET end_time=NOW() WHERE user_id=? AND end_time IS NULL" ) ) {
            ps.setInt( 1, userId );
            ps.executeUpdate();
        }
    }

    /**
     * Добавляет действие в идущие записи пользователя.
     */
    public void addAction( int userId, RecordAction action ) throws SQLException {
        // INSERT ... SELECT writes one action row per open recording of the user: with none open
        // nothing is stored, and with two open there are two copies. IGNORE lets a row that
        // clashes with a unique key be skipped instead of failing the statement.
        try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO request_record_action"
            + " (log_id, module_id, action_id, description, service, operation)"
            + " SELECT id, ?, ?, ?, ?, ? FROM request_record_log WHERE user_id=? AND end_time IS NULL" ) ) {
            ps.setString( 1, action.getModuleId() );
            ps.setInt( 2, action.getActionId() );
            ps.setString( 3, action.getDescription() );
            ps.setString( 4, action.getService() );
            ps.setString( 5, action.getOperation() );
            ps.setInt( 6, userId );
            ps.executeUpdate();
        }
    }

    /**
     * Заменяет действия записи действиями log.
     */
    public void updateActions( RequestRecordLog log ) throws SQLException {
        // Old actions are removed first, so after the loop the recording holds exactly log's
        // actions; the recording row itself is not changed.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM request_record_action WHERE log_id=?" ) ) {
            ps.setInt( 1, log.getId() );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO request_record_action"
            + " (log_id, module_id, action_id, description, service, operation) VALUES (?, ?, ?, ?, ?, ?)" ) ) {
            for( RecordAction action : log.getActions() ) {
                ps.setInt( 1, log.getId() );
                ps.setString( 2, action.getModuleId() );
                ps.setInt( 3, action.getActionId() );
                ps.setString( 4, action.getDescription() );
                ps.setString( 5, action.getService() );
                ps.setString( 6, action.getOperation() );
                ps.executeUpdate();
            }
        }
    }

    public void delete( int id ) throws SQLException {
        // Actions are deleted before the recording row.
        for( String query : new String[] { "DELETE FROM request_record_action WHERE log_id=?", "DELETE FROM request_record_log WHERE id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }
}
