/*
 * Keeps one module instance's IP pool: ranges come from the parent's tableName, and their uses by
 * contracts come from ip_resource_use_<mid>. Each query adds optional clauses to its text and then
 * binds parameters with a running index, so the binding order must match the order in which the
 * clauses were added. Free space is worked out in memory by walking each range's uses sorted by
 * ip1. Busy space is read lazily from a join. Use history is loaded with contract columns.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean;

import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeManager;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;
import seltevo.billing.server.util.Iter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.TimeUtils;

/**
 * Пул IP-ресурсов модуля IPN: диапазоны ip_resource_range_&lt;mid&gt; и их использование договорами
 * в ip_resource_use_&lt;mid&gt;.
 */
public class IPNResourceManager extends IPResourceRangeManager {

    /**
     * Has two placeholders, which setDate always binds to the same date, so it keeps rows whose
     * validity period contains that date. A NULL on either side means that side is open.
     */
    private static final String ON_DATE = " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

    /**
     * Table names can't be bound as parameters, so the name is built once from mid and added to
     * each query text.
     */
    private final String useTable;

    public IPNResourceManager( Connection con, int mid ) {
        super( con, mid );
        this.useTable = "ip_resource_use_" + mid;
    }

    /**
     * Использовался ли хоть один из ресурсов (коды через запятую).
     */
    public boolean wasResourceUsed( String ids ) throws SQLException {
        // FIND_IN_SET does not trim list items, so spaces are removed first. Otherwise "1, 2"
        // would match resource 1 but never resource 2.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + useTable + " WHERE FIND_IN_SET(resource_id, ?)" ) ) {
            ps.setString( 1, ids.replace( " ", "" ) );
            try( ResultSet rs = ps.executeQuery() ) {
                // COUNT(*) always returns one row. A count above zero means at least one listed
                // resource has a use row.
                return rs.next() && rs.getInt( 1 ) > 0;
            }
        }
    }

    /**
     * Выходят ли использования ресурса за период date1-date2 (null - открытая граница).
     */
    public boolean checkResourceOutRange( int resourceId, Calendar date1, Calendar date2 ) throws SQLException {
        // The "1=0" seed lets each optional clause start with OR. With both dates null the
        // condition stays false and the result is false. With date1 set, a use counts if it starts
        // before date1 or has no start.
        String query = "SELECT COUNT(*) FROM " + useTable + " WHERE resource_id=? AND (1=0"
                       + (date1 != null ? " OR date1 IS NULL OR date1<?" : "")
                       + (date2 != null ? " OR date2 IS NULL OR date2>?" : "") + ")";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            // Binding order is resource id, then date1, then date2, which is the same order the
            // clauses were added to the text.
            int index = 1;
            ps.setInt( index++, resourceId );
            if( date1 != null ) {
                ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date1 ) );
            }
            if( date2 != null ) {
                ps.setDate( index++, TimeUtils.convertCalendarToSqlDate( date2 ) );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() && rs.getInt( 1 ) > 0;
            }
        }
    }

    /**
     * Свободные части диапазонов категории (0 - все категории), действующих на дату (null - без
     * учёта даты): диапазоны за вычетом их использований на эту дату.
     */
    public Iterable<IPResourceRange> getFreeResourceIterator( int categoryId, Calendar date ) throws SQLException {
        List<IPResourceRange> result = new ArrayList<>();
        List<IPResourceRange> ranges = new ArrayList<>();
        // The "1>0" seed lets each filter start with AND. A categoryId of 0 or less adds no
        // category filter, which means all categories.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE 1>0"
                                                          + (categoryId > 0 ? " AND category_id=?" : "")
                                                          + (date != null ? ON_DATE : "") + " ORDER BY ip1" ) ) {
            int index = 1;
            if( categoryId > 0 ) {
                ps.setInt( index++, categoryId );
            }
            // Binds both ON_DATE placeholders at index and index+1. It does nothing for a null
            // date, which matches ON_DATE not being in the text.
            setDate( ps, index, date );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ranges.add( getResourceFromRs( rs ) );
                }
            }
        }

        // Prepared once and run again for each range with new parameters. The uses come back
        // sorted by ip1, which the gap walk below depends on.
        try( PreparedStatement ps = con.prepareStatement( "SELECT ip1, ip2 FROM " + useTable + " WHERE resource_id=?"
                                                          + (date != null ? ON_DATE : "") + " ORDER BY ip1" ) ) {
            for( IPResourceRange range : ranges ) {
                ps.setInt( 1, range.getId() );
                setDate( ps, 2, date );
                // free holds the lowest address in the range not yet known to be used. Example:
                // range 10-20 with uses 12-13 and 15-15 gives parts 10-11, 14-14 and 16-20.
                long free = range.getIp1();
                try( ResultSet rs = ps.executeQuery() ) {
                    while( rs.next() ) {
                        // This use starts past free, so the addresses from free up to just before
                        // it form a gap. In the example, 12 > 10 gives 10-11.
                        if( rs.getLong( 1 ) > free ) {
                            result.add( part( range, free, rs.getLong( 1 ) - 1 ) );
                        }
                        // Math.max keeps free from moving backwards when a use overlaps or lies
                        // inside an earlier one.
                        free = Math.max( free, rs.getLong( 2 ) + 1 );
                    }
                }
                // Whatever is left after the last use, such as 16-20 in the example, is free. A
                // range with no uses comes back whole.
                if( free <= range.getIp2() ) {
                    result.add( part( range, free, range.getIp2() ) );
                }
            }
        }
        return result;
    }

    /**
     * Занятые на дату части диапазонов категории с фильтром по адресам, как у getResourceIterator.
     */
    public Iterable<IPResourceRange> getBusyResourceIterator( int categoryId, Calendar date, long ip1, long ip2, boolean mask )
        throws SQLException {
        // The subquery takes ip1, ip2 and the dates from the use row, not the range, and names the
        // result busy. That way the filters and ON_DATE compare unqualified columns of each use.
        StringBuilder query = new StringBuilder( "SELECT * FROM (SELECT r.id, r.category_id, ruse.date1, ruse.date2, ruse.ip1, ruse.ip2, ruse.item_id FROM " )
            .append( useTable ).append( " AS ruse JOIN " ).append( tableName ).append( " AS r ON r.id=ruse.resource_id) AS busy WHERE 1>0 " );
        addFilters( categoryId, ip1, ip2, query, mask );
        if( date != null ) {
            query.append( ON_DATE );
        }
        query.append( " ORDER BY ip1" );

        // Not in try-with-resources: the statement and its open result set are both handed to the
        // iterator, which reads rows as it is walked.
        PreparedStatement ps = con.prepareStatement( query.toString() );
        // Dates are bound from index 1, so any clauses added by addFilters must come before
        // ON_DATE in the text without placeholders of their own.
        setDate( ps, 1, date );
        ResultSet rs = ps.executeQuery();
        return new Iter.ResultSetIterator<IPResourceRange>( rs, new Iter.LoadFromRS<IPResourceRange>() {

            @Override
            public IPResourceRange getFromRS( ResultSet rs ) throws SQLException {
                IPResourceRange result = getResourceFromRs( rs );
                // Only busy rows carry item_id, so it is set on top of the fields
                // getResourceFromRs reads.
                result.setItemId( rs.getInt( "item_id" ) );
                return result;
            }
        }, ps );
    }

    /**
     * История использования ресурса договорами; itemId и адреса ip1-ip2 сужают выборку, если заданы.
     */
    public List<IPResourceRangeUse> getResourceUse( int resourceId, int itemId, long ip1, long ip2 ) throws SQLException {
        List<IPResourceRangeUse> result = new ArrayList<>();
        // The LEFT JOIN keeps use rows even when no contract row matches contract_id.
        String query = "SELECT ruse.*, contract.* FROM " + useTable + " AS ruse LEFT JOIN contract ON contract.id=ruse.contract_id"
                       + " WHERE ruse.resource_id=?" + (itemId > 0 ? " AND ruse.item_id=?" : "")
                       + (ip2 > 0 ? " AND ruse.ip1<=? AND ruse.ip2>=?" : "") + " ORDER BY ruse.date1";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            int index = 1;
            ps.setInt( index++, resourceId );
            if( itemId > 0 ) {
                ps.setInt( index++, itemId );
            }
            if( ip2 > 0 ) {
                // ip2 is bound before ip1 because the clause compares ruse.ip1 with ip2 first.
                ps.setLong( index++, ip2 );
                ps.setLong( index++, ip1 );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    IPResourceRangeUse ruse = getResourceUseFromRs( rs );
                    // The qualified labels take the addresses from the use row and not from any
                    // joined contract columns.
                    ruse.setIp1( rs.getLong( "ruse.ip1" ) );
                    ruse.setIp2( rs.getLong( "ruse.ip2" ) );
                    result.add( ruse );
                }
            }
        }
        return result;
    }

    private static void setDate( PreparedStatement ps, int index, Calendar date ) throws SQLException {
        if( date != null ) {
            ps.setDate( index, TimeUtils.convertCalendarToSqlDate( date ) );
            ps.setDate( index + 1, TimeUtils.convertCalendarToSqlDate( date ) );
        }
    }

    /**
     * Builds a copy of the range with new bounds. It keeps id, category and validity dates, so a
     * free part still points to its source range.
     */
    private static IPResourceRange part( IPResourceRange range, long ip1, long ip2 ) {
        IPResourceRange result = new IPResourceRange();
        result.setId( range.getId() );
        result.setCategoryId( range.getCategoryId() );
        result.setDateFrom( range.getDateFrom() );
        result.setDateTo( range.getDateTo() );
        result.setIp1( ip1 );
        result.setIp2( ip2 );
        return result;
    }
}
