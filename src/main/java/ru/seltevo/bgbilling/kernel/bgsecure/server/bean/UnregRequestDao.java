/*
 * Tracks requests that matched no known action, one row per request key built by key. register
 * inserts a row or, on a key clash, refreshes the module, user, contract and time. search pages
 * through the rows newest first and reports the total count. clear deletes the chosen keys or
 * every row.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Незарегистрированные запросы (unreg_request): по одной строке на ключ запроса с последним
 * пользователем, договором и временем.
 */
public class UnregRequestDao {

    private final Connection con;

    public UnregRequestDao( Connection con ) {
        this.con = con;
    }

    /**
     * Ключ запроса: "service_&lt;сервис&gt;_&lt;операция&gt;" или "action_&lt;модуль&gt;_&lt;действие&gt;".
     */
    public static String key( UnregRequestRecord record ) {
        // Service requests are keyed on service and operation, other requests on module id and
        // action. For example, service Contract with operation get gives service_Contract_get,
        // while a null service with module id 5 and action Find gives action_5_Find. The same
        // service call from different modules therefore shares one key.
        return record.getService() != null ? "service_" + record.getService() + "_" + record.getOperation()
                                           : "action_" + record.getModuleId() + "_" + record.getAction();
    }

    /**
     * Отмечает запрос: новый добавляется, у известного обновляются пользователь, договор и время.
     */
    public void register( UnregRequestRecord record ) throws SQLException {
        // On a duplicate key, only module id and name, user, contract and last_time are
        // overwritten; service, operation and action keep their first values.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO unreg_request"
            + " (record_key, module_id, module_name, service, operation, action, user_id, contract_id, last_time)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, NOW()) ON DUPLICATE KEY UPDATE module_id=VALUES(module_id),"
            + " module_name=VALUES(module_name), user_id=VALUES(user_id), contract_id=VALUES(contract_id), last_time=NOW()" ) ) {
            ps.setString( 1, key( record ) );
            ps.setString( 2, record.getModuleId() );
            ps.setString( 3, record.getModuleName() );
            ps.setString( 4, record.getService() );
            ps.setString( 5, record.getOperation() );
            ps.setString( 6, record.getAction() );
            ps.setInt( 7, record.getUserId() );
            ps.setInt( 8, record.getContractId() );
            ps.executeUpdate();
        }
    }

    /**
     * Страница запросов, последние первыми; page null или размер 0 - все.
     */
    public SearchResult<UnregRequestRecord> search( Page page ) throws SQLException {
        SearchResult<UnregRequestRecord> result = new SearchResult<>();
        result.setPage( page );
        // Paging reads the page held by result rather than the argument itself.
        Page resultPage = result.getPage();
        // record_key breaks ties between equal last_time values, so the row order stays the same
        // from page to page.
        String query = "SELECT SQL_CALC_FOUND_ROWS module_id, module_name, service, operation, action, user_id, contract_id, last_time"
                       + " FROM unreg_request ORDER BY last_time DESC, record_key";
        // A size of 0 or less adds no LIMIT and returns all rows. Otherwise the offset is
        // (max(index, 1) − 1) × size: index 3 with size 20 gives LIMIT 40, 20, and index 0 or 1
        // gives LIMIT 0, 20.
        if( resultPage.getPageSize() > 0 ) {
            query += " LIMIT " + (Math.max( resultPage.getPageIndex(), 1 ) - 1) * resultPage.getPageSize() + ", " + resultPage.getPageSize();
        }
        List<UnregRequestRecord> list = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                UnregRequestRecord record = new UnregRequestRecord();
                record.setModuleId( rs.getString( 1 ) );
                record.setModuleName( rs.getString( 2 ) );
                record.setService( rs.getString( 3 ) );
                record.setOperation( rs.getString( 4 ) );
                record.setAction( rs.getString( 5 ) );
                record.setUserId( rs.getInt( 6 ) );
                record.setContractId( rs.getInt( 7 ) );
                record.setLastTime( rs.getTimestamp( 8 ) );
                list.add( record );
            }
        }
        // FOUND_ROWS runs on the same connection right after the SQL_CALC_FOUND_ROWS select and
        // gives the row count without LIMIT, which becomes the page's record count.
        try( PreparedStatement ps = con.prepareStatement( "SELECT FOUND_ROWS()" );
             ResultSet rs = ps.executeQuery() ) {
            rs.next();
            resultPage.setRecordCount( rs.getInt( 1 ) );
        }
        result.setList( list );
        return result;
    }

    /**
     * Удаляет запросы с ключами keys; null или пустой список - все.
     */
    public void clear( List<String> keys ) throws SQLException {
        // A null or empty list deletes every row, not none.
        if( keys == null || keys.isEmpty() ) {
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM unreg_request" ) ) {
                ps.executeUpdate();
            }
            return;
        }
        // Keys are deleted one at a time; a key that is not stored matches nothing.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM unreg_request WHERE record_key=?" ) ) {
            for( String key : keys ) {
                ps.setString( 1, key );
                ps.executeUpdate();
            }
        }
    }
}
