/*
 * Builds one filtered, sorted and paged contract query for the status monitor. search appends
 * conditions to the where text through in, condition and usage, which keep placeholders and their
 * values in the same order; prepare then binds values by position. The same where text serves both
 * the page query and the COUNT query, whose binding stops before the two LIMIT values. Because
 * where and values are instance fields that are never reset, each instance handles a single search
 * call.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Поиск монитора статусов: договоры с текущим статусом (contract_status) и сальдо - платежи минус
 * начисления на сегодня; наработка - contract_service_account.
 */
public class ContractStatusMonitorDao {

    /**
     * Saldo for contract alias c: the sum of payments minus the sum of charges, each restricted by
     * the date bound inserted at both %1$s. IFNULL makes a contract with no rows count as 0.
     */
    private static final String SALDO = "((SELECT IFNULL(SUM(p.sum), 0) FROM contract_payment p WHERE p.cid=c.id AND p.date%1$s)"
                                        + " - (SELECT IFNULL(SUM(ch.sum), 0) FROM contract_charge ch WHERE ch.cid=c.id AND ch.date%1$s))";
    private static final String NOW = String.format( SALDO, "<=CURDATE()" );
    /**
     * NOW counts rows up to today; MONTH_START counts only rows before the first day of the
     * current month, giving the saldo at the start of the month. The DATE_FORMAT pattern is passed
     * as an argument, so String.format does not read its % signs.
     */
    private static final String MONTH_START = String.format( SALDO, "<DATE_FORMAT(CURDATE(), '%Y-%m-01')" );
    /**
     * Maps the client's sort key to an SQL expression; only these expressions reach ORDER BY, and
     * any other key falls back to c.id.
     */
    private static final Map<String, String> SORT = Map.of( "saldo", "saldo", "contract.status_date", "s.date1", "contract.title", "c.title",
                                                            "contract.comment", "c.comment" );

    private final Connection con;
    private final StringBuilder where = new StringBuilder( " WHERE 1=1" );
    /**
     * Every ? appended to where has its value added here at the same time and in the same order;
     * the LIMIT values go last.
     */
    private final List<Object> values = new ArrayList<>();

    public ContractStatusMonitorDao( Connection con ) {
        this.con = con;
    }

    public SearchResult<MonitorStatusResult> search( int mode, int statusPeriod, String unit, Set<Integer> labels, Set<Integer> notLabels,
                                                     String statusIds, String saldoFrom, String saldoTo, String sort, int subContracts,
                                                     Page page, int saldoMonths, BigDecimal saldo, Set<Integer> serviceIds, float serviceMax,
                                                     int balanceLimit, int balancePrevLimit ) throws SQLException {
        where.append( subContracts == 1 ? " AND (c.super_cid=0 OR c.sub_mode=1)" : " AND c.super_cid=0" );
        // mode below 0 skips the sign filter; 0 keeps debtors with saldo below 0, and any positive
        // mode keeps saldo of 0 or more.
        if( mode >= 0 ) {
            where.append( " AND " ).append( NOW ).append( mode == 0 ? "<0" : ">=0" );
        }
        // A status filter also drops contracts without a current status row, since s.status is
        // then NULL.
        in( " AND s.status IN ", Utils.toIntegerList( statusIds ), "" );
        if( statusPeriod > 0 ) {
            // Unit "month" counts months and any other unit counts days; for example, statusPeriod
            // 3 with "month" keeps statuses that began at least three months ago.
            condition( " AND s.date1<=DATE_SUB(CURDATE(), INTERVAL ? " + ("month".equals( unit ) ? "MONTH)" : "DAY)"), statusPeriod );
        }
        in( " AND c.id IN (SELECT cid FROM contract_label_link WHERE label_id IN ", labels, ")" );
        in( " AND c.id NOT IN (SELECT cid FROM contract_label_link WHERE label_id IN ", notLabels, ")" );
        // saldoFrom and saldoTo are trimmed and parsed as BigDecimal; a non-numeric string throws
        // NumberFormatException.
        if( !Utils.isBlankString( saldoFrom ) ) {
            condition( " AND " + NOW + ">=?", new BigDecimal( saldoFrom.trim() ) );
        }
        if( !Utils.isBlankString( saldoTo ) ) {
            condition( " AND " + NOW + "<=?", new BigDecimal( saldoTo.trim() ) );
        }
        // Months are encoded as year*12 + month - 1, the same encoding usage applies to
        // contract_service_account, so December of one year is exactly one less than January of
        // the next.
        int month = YearMonth.now().getYear() * 12 + YearMonth.now().getMonthValue() - 1;
        if( saldoMonths > 0 ) {
            where.append( " AND ABS(" ).append( NOW ).append( ")>=" );
            // Keeps contracts whose absolute saldo is at least the usage of the saldoMonths full
            // months before the current one, plus saldo; saldoMonths 2 covers month-2 through
            // month-1.
            usage( null, month - saldoMonths, month - 1 );
            condition( "+?", saldo );
        }
        if( serviceMax >= 0 ) {
            where.append( " AND " );
            // Usage of the chosen services over the previous and current month must not exceed
            // serviceMax; a negative serviceMax turns this filter off.
            usage( serviceIds, month - 1, month );
            condition( "<=?", serviceMax );
        }
        // Only the value 1 enables each closesumma check: against today's saldo here, and against
        // the saldo at the start of the month below.
        if( balanceLimit == 1 ) {
            where.append( " AND " ).append( NOW ).append( "<c.closesumma" );
        }
        if( balancePrevLimit == 1 ) {
            where.append( " AND " ).append( MONTH_START ).append( "<c.closesumma" );
        }

        // The LEFT JOIN picks the status period covering today, so a contract without one still
        // appears, with NULL status columns and an empty status title.
        String from = " FROM contract c LEFT JOIN contract_status s ON s.cid=c.id AND s.date1<=CURDATE() AND (s.date2 IS NULL OR s.date2>=CURDATE())"
                      + " LEFT JOIN contract_status_list sl ON sl.id=s.status" + where;
        SearchResult<MonitorStatusResult> result = new SearchResult<>( page, null );
        Page resultPage = result.getPage();
        // c.id follows the chosen sort as a tie-breaker, so pages keep a stable order.
        String query = "SELECT c.id, c.title, c.comment, IFNULL(sl.title, ''), s.date1, s.date2, " + NOW + " saldo" + from + " ORDER BY "
                       + SORT.getOrDefault( sort, "c.id" ) + ", c.id" + (resultPage.getPageSize() > 0 ? " LIMIT ?, ?" : "");
        if( resultPage.getPageSize() > 0 ) {
            // Page indexes start at 1, so page 3 of size 20 gives offset 40.
            values.add( (resultPage.getPageIndex() - 1) * resultPage.getPageSize() );
            values.add( resultPage.getPageSize() );
        }
        try( PreparedStatement ps = prepare( query, values.size() ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.getList().add( new MonitorStatusResult( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ), rs.getString( 4 ),
                                                               TimeUtils.formatDate( rs.getDate( 5 ) ), TimeUtils.formatDate( rs.getDate( 6 ) ),
                                                               rs.getBigDecimal( 7 ) ) );
            }
        }
        // Leaves out the two LIMIT values, so the COUNT query binds only the filter parameters,
        // which sit first in values.
        int count = values.size() - (resultPage.getPageSize() > 0 ? 2 : 0);
        try( PreparedStatement ps = prepare( "SELECT COUNT(*)" + from, count ); ResultSet rs = ps.executeQuery() ) {
            rs.next();
            resultPage.setRecordCount( rs.getInt( 1 ) );
        }
        return result;
    }

    /**
     * Наработка договора по услугам serviceIds (null или пусто - все) за месяцы from - to (год * 12
     * + месяц с 0).
     */
    private void usage( Collection<Integer> serviceIds, int from, int to ) {
        // Opens a parenthesised subquery so that in can add the service filter before usage closes
        // it.
        condition( "(SELECT IFNULL(SUM(a.amount), 0) FROM contract_service_account a WHERE a.cid=c.id AND a.year*12+a.month-1 BETWEEN ? AND ?",
                   from, to );
        // A null or empty serviceIds adds no sid filter, so all services count.
        in( " AND a.sid IN ", serviceIds, "" );
        where.append( ")" );
    }

    /**
     * Условие prefix (?, ?, ...) suffix по кодам ids; нет кодов - нет условия.
     */
    private void in( String prefix, Collection<Integer> ids, String suffix ) {
        // Each id gets its own ? and is added to values; ids {4, 9} yield prefix + "(?, ?)" +
        // suffix.
        if( ids != null && !ids.isEmpty() ) {
            where.append( prefix ).append( "(" ).append( String.join( ", ", Collections.nCopies( ids.size(), "?" ) ) ).append( ")" );
            where.append( suffix );
            values.addAll( ids );
        }
    }

    /**
     * Appends the SQL text and its parameters together, keeping placeholder order aligned.
     */
    private void condition( String condition, Object... params ) {
        where.append( condition );
        Collections.addAll( values, params );
    }

    private PreparedStatement prepare( String query, int count ) throws SQLException {
        PreparedStatement ps = con.prepareStatement( query );
        // Binds only the first count values, which lets the COUNT query reuse values without the
        // LIMIT pair.
        for( int i = 0; i < count; i++ ) {
            ps.setObject( i + 1, values.get( i ) );
        }
        return ps;
    }
}
