/*
 * Pages through one contract's logon journals: each public method passes its table, extra columns
 * and record factory to a shared search, which first counts matching rows into the page and then
 * loads the requested slice into the result. Statements are closed here, but the connection is
 * left to its owner.
 */
package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Журналы входов в веб-кабинет договоров: успешных (contract_logon_ok) и неудачных
 * (contract_logon_error).
 */
public class LogonManager {

    private final Connection con;

    public LogonManager( Connection con ) {
        this.con = con;
    }

    /**
     * Успешные входы договора за период result.period (по дням, null - весь журнал), новые
     * первыми, страница result.page; в странице - общее число записей.
     */
    public void searchLogonOk( int contractId, SearchResult<ContractLogonBase> result ) throws SQLException {
        // The column list must match the factory: for ContractLogonOk, search reads exactly two
        // extra columns, session_id then password_type.
        search( "contract_logon_ok", "session_id, password_type", ContractLogonOk::new, contractId, result );
    }

    /**
     * То же для неудачных входов.
     */
    public void searchLogonError( int contractId, SearchResult<ContractLogonBase> result ) throws SQLException {
        search( "contract_logon_error", "login, error_code, request_data", ContractLogonError::new, contractId, result );
    }

    /**
     * table and columns are concatenated into the SQL text and come from the fixed strings of the
     * two public methods; values holds the bound parameters in placeholder order.
     */
    private void search( String table, String columns, Supplier<ContractLogonBase> factory, int contractId, SearchResult<ContractLogonBase> result )
        throws SQLException {
        StringBuilder where = new StringBuilder( " FROM " + table + " WHERE cid=?" );
        List<Object> values = new ArrayList<>();
        // The same values list serves both the count and the page query, so both apply identical
        // filters.
        values.add( contractId );
        Period period = result.getPeriod();
        if( period != null && period.getDateFrom() != null ) {
            where.append( " AND dt>=?" );
            values.add( TimeUtils.convertDateToSqlDate( period.getDateFrom() ) );
        }
        if( period != null && period.getDateTo() != null ) {
            where.append( " AND dt<DATE_ADD(?, INTERVAL 1 DAY)" );
            values.add( TimeUtils.convertDateToSqlDate( period.getDateTo() ) );
        }
        Page page = result.getPage();
        try( PreparedStatement ps = prepare( "SELECT COUNT(*)" + where, values ); ResultSet rs = ps.executeQuery() ) {
            // COUNT(*) always yields one row, so the result of next() is not checked.
            rs.next();
            page.setRecordCount( rs.getInt( 1 ) );
        }
        // id breaks ties between equal dt, so pages neither overlap nor skip rows. A page index
        // below 1 counts as 1; for example, index 3 with size 25 gives LIMIT 50, 25, and a size of
        // 0 or less loads every row.
        String query = "SELECT dt, ip, " + columns + where + " ORDER BY dt DESC, id DESC"
                       + (page.getPageSize() > 0 ? " LIMIT " + (Math.max( page.getPageIndex(), 1 ) - 1) * page.getPageSize() + ", " + page.getPageSize() : "");
        List<ContractLogonBase> list = new ArrayList<>();
        try( PreparedStatement ps = prepare( query, values ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                ContractLogonBase logon = factory.get();
                logon.setContractId( contractId );
                logon.setDateTime( rs.getTimestamp( 1 ) );
                logon.setRemoteIP( rs.getString( 2 ) );
                if( logon instanceof ContractLogonOk ok ) {
                    ok.setSessionId( rs.getString( 3 ) );
                    ok.setPasswordType( rs.getString( 4 ) );
                }
                else if( logon instanceof ContractLogonError error ) {
                    error.setLogin( rs.getString( 3 ) );
                    error.setErrorCode( rs.getInt( 4 ) );
                    error.setRequestData( rs.getString( 5 ) );
                }
                list.add( logon );
            }
        }
        result.setList( list );
    }

    private PreparedStatement prepare( String query, List<Object> values ) throws SQLException {
        PreparedStatement ps = con.prepareStatement( query );
        for( int i = 0; i < values.size(); i++ ) {
            ps.setObject( i + 1, values.get( i ) );
        }
        return ps;
    }
}
