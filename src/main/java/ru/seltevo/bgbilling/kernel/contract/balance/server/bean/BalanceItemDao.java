/*
 * Stores contract balance operations in a table whose name each subclass passes to the
 * constructor, so one SQL layer serves several tables. Each statement joins that table name into
 * its SQL and runs on the connection given at construction. That connection is used but never
 * closed here. update picks INSERT or UPDATE from the item's id. getSum adds up a contract's sums
 * over an optional date range.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Операции баланса договоров в таблице table (cid, date, type_id, sum, user_id, comment).
 */
public abstract class BalanceItemDao<T extends BalanceItem> {

    private final Connection con;
    private final String table;

    protected BalanceItemDao( Connection con, String table ) {
        this.con = con;
        this.table = table;
    }

    /**
     * Сохраняет операцию; id &lt;= 0 - новая, ей ставится код новой записи.
     */
    public void update( T item ) throws SQLException {
        String query = item.getId() > 0 ? "UPDATE " + table + " SET cid=?, date=?, type_id=?, sum=?, user_id=?, comment=? WHERE id=?"
                                        : "INSERT INTO " + table + " (cid, date, type_id, sum, user_id, comment) VALUES (?, ?, ?, ?, ?, ?)";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
            // Placeholders 1 to 6 are in the same order in both queries, so one block of bindings
            // serves both. Only UPDATE has a seventh placeholder, the id.
            ps.setInt( 1, item.getContractId() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( item.getDate() ) );
            ps.setInt( 3, item.getTypeId() );
            ps.setBigDecimal( 4, item.getSum() );
            ps.setInt( 5, item.getUserId() );
            ps.setString( 6, item.getComment() );
            if( item.getId() > 0 ) {
                ps.setInt( 7, item.getId() );
                ps.executeUpdate();
            }
            else {
                ps.executeUpdate();
                // The generated key is written back into the item, so calling update again on the
                // same object runs an UPDATE.
                item.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    public void delete( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Сумма операций договора с даты dateFrom по дату dateTo включительно; null - без границы.
     */
    public BigDecimal getSum( int contractId, Date dateFrom, Date dateTo ) throws SQLException {
        // IFNULL turns the NULL that SUM gives when no rows match into 0, so an empty range
        // returns 0 and not null.
        StringBuilder query = new StringBuilder( "SELECT IFNULL(SUM(sum), 0) FROM " + table + " WHERE cid=?" );
        // Values are added in the order their placeholders are appended. For example, with only
        // dateFrom set the query ends in "cid=? AND date>=?" and values holds contractId and then
        // the date, which are bound to 1 and 2.
        List<Object> values = new ArrayList<>();
        values.add( contractId );
        if( dateFrom != null ) {
            query.append( " AND date>=?" );
            values.add( TimeUtils.convertDateToSqlDate( dateFrom ) );
        }
        if( dateTo != null ) {
            query.append( " AND date<=?" );
            values.add( TimeUtils.convertDateToSqlDate( dateTo ) );
        }
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) ) {
            for( int i = 0; i < values.size(); i++ ) {
                ps.setObject( i + 1, values.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                // An aggregate without GROUP BY always returns one row, so next() is not checked.
                rs.next();
                return rs.getBigDecimal( 1 );
            }
        }
    }
}
