/*
 * Reads and writes a contract's autopayment state over one JDBC connection. Permission is kept as
 * history: enabling inserts a period with a NULL end, disabling stamps the end onto that open row,
 * and isEnabled just checks for an open row. search pages through that history and then asks
 * FOUND_ROWS for the total, so the two queries must run on the same connection one after the
 * other. The mode is a single row per contract that getMode reads and deleteMode removes.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Автоплатеж договоров: периоды разрешения (contract_autopayment, date2 NULL - разрешён сейчас)
 * и текущий режим (contract_autopayment_mode, нет строки - OFF).
 */
public class ContractAutopaymentDao {

    /**
     * Borrowed from the caller and never closed here; each statement is closed by its try block.
     */
    private final Connection con;

    public ContractAutopaymentDao( Connection con ) {
        this.con = con;
    }

    public boolean isEnabled( int contractId ) throws SQLException {
        try( PreparedStatement ps = prepare( "SELECT id FROM contract_autopayment WHERE cid=? AND date2 IS NULL", contractId );
             ResultSet rs = ps.executeQuery() ) {
            // Enabled means at least one open period exists.
            return rs.next();
        }
    }

    /**
     * Открывает период разрешения или закрывает открытый; состояние, которое уже есть, не меняет.
     */
    public void setEnabled( int contractId, boolean enabled, int userId ) throws SQLException {
        // Comparing with the current state avoids opening a second open period or closing an
        // already closed one.
        if( enabled == isEnabled( contractId ) ) {
            return;
        }
        // Both times come from the database clock through NOW().
        String query = enabled ? "INSERT INTO contract_autopayment (cid, date1, user_id1) VALUES (?, NOW(), ?)"
                               : "UPDATE contract_autopayment SET date2=NOW(), user_id2=? WHERE cid=? AND date2 IS NULL";
        // The two queries bind their parameters in different orders, so the argument order is
        // chosen together with the query.
        try( PreparedStatement ps = enabled ? prepare( query, contractId, userId ) : prepare( query, userId, contractId ) ) {
            ps.executeUpdate();
        }
    }

    public SearchResult<ContractAutopayment> search( int contractId, Period period, String[] sort, Page page ) throws SQLException {
        SearchResult<ContractAutopayment> result = new SearchResult<>( page, sort );
        Page resultPage = result.getPage();
        // A null period leaves both bounds null, which switches off both date conditions below.
        java.sql.Date from = TimeUtils.convertDateToSqlDate( period == null ? null : period.getDateFrom() );
        java.sql.Date to = TimeUtils.convertDateToSqlDate( period == null ? null : period.getDateTo() );
        // Newest first is the default; only a first sort entry ending in ":0" gives oldest first.
        boolean asc = sort != null && sort.length > 0 && sort[0].endsWith( ":0" );
        // Keeps periods that overlap the requested range: the end is open or on or after from, and
        // the start is on or before to. With pageSize 20 and pageIndex 3 the query ends in LIMIT
        // 40, 20, since the page index counts from 1; a pageSize of 0 or less returns all rows.
        String query = "SELECT SQL_CALC_FOUND_ROWS a.id, a.date1, a.date2, IFNULL(u1.name, ''), IFNULL(u2.name, '')"
                       + " FROM contract_autopayment a LEFT JOIN user u1 ON u1.id=a.user_id1 LEFT JOIN user u2 ON u2.id=a.user_id2"
                       + " WHERE a.cid=? AND (? IS NULL OR a.date2 IS NULL OR DATE(a.date2)>=?) AND (? IS NULL OR DATE(a.date1)<=?)"
                       + " ORDER BY a.date1 " + (asc ? "" : "DESC") + ", a.id"
                       + (resultPage.getPageSize() > 0 ? " LIMIT " + (resultPage.getPageIndex() - 1) * resultPage.getPageSize() + ", "
                                                         + resultPage.getPageSize() : "");
        // Each bound is passed twice, once for its IS NULL test and once for its comparison.
        try( PreparedStatement ps = prepare( query, contractId, from, from, to, to ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                PeriodWithTime time = new PeriodWithTime();
                time.setDateFrom( rs.getTimestamp( 2 ) );
                time.setDateTo( rs.getTimestamp( 3 ) );
                result.getList().add( new ContractAutopayment( rs.getInt( 1 ), time, rs.getString( 4 ), rs.getString( 5 ) ) );
            }
        }
        // FOUND_ROWS returns the total the previous SQL_CALC_FOUND_ROWS query would have matched
        // without LIMIT, so it has to run right after it on the same connection.
        try( PreparedStatement ps = con.prepareStatement( "SELECT FOUND_ROWS()" ); ResultSet rs = ps.executeQuery() ) {
            rs.next();
            resultPage.setRecordCount( rs.getInt( 1 ) );
        }
        return result;
    }

    public Autopayment getMode( int contractId ) throws SQLException {
        try( PreparedStatement ps = prepare( "SELECT mode, data, date FROM contract_autopayment_mode WHERE cid=?", contractId );
             ResultSet rs = ps.executeQuery() ) {
            if( !rs.next() ) {
                // No row means OFF with empty data and no period.
                return new Autopayment();
            }
            PeriodWithTime period = new PeriodWithTime();
            period.setDateFrom( rs.getTimestamp( 3 ) );
            // A code that matches no constant is read as OFF.
            return new Autopayment( AutopaymentMode.fromCode( rs.getInt( 1 ) ), rs.getString( 2 ), period );
        }
    }

    /**
     * Removing the row is how the mode becomes OFF, since getMode falls back to OFF.
     */
    public void deleteMode( int contractId ) throws SQLException {
        try( PreparedStatement ps = prepare( "DELETE FROM contract_autopayment_mode WHERE cid=?", contractId ) ) {
            ps.executeUpdate();
        }
    }

    /**
     * Binds values to parameters 1, 2 and so on in order through setObject; the caller must close
     * the statement.
     */
    private PreparedStatement prepare( String query, Object... values ) throws SQLException {
        PreparedStatement ps = con.prepareStatement( query );
        for( int i = 0; i < values.length; i++ ) {
            ps.setObject( i + 1, values[i] );
        }
        return ps;
    }
}
