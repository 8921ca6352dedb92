/*
 * Reads and writes cost maps and their per-prefix prices for one module instance, over a
 * connection supplied by the caller. The constructor fixes both table names from mid. Every method
 * builds its SQL on those names and binds the values as parameters. Maps are addressed by id and
 * prices by map_id and code; itemUpdate merges a price into an existing row when its insert hits a
 * duplicate key.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;

/**
 * Карты цен экземпляра модуля mid (cost_map_&lt;mid&gt;) и их цены по префиксам
 * (cost_map_item_&lt;mid&gt;).
 */
public class CostMapDao {

    /**
     * Цена префикса карты.
     */
    public record Item( int id, String code, BigDecimal cost, String title ) {
    }

    /**
     * Used as is and never closed here; the caller owns its lifetime.
     */
    private final Connection con;
    /**
     * Derived from mid: mid 3 gives cost_map_3 and cost_map_item_3. Since mid is an int, it is the
     * only variable part concatenated into the SQL.
     */
    private final String mapTable;
    private final String itemTable;

    public CostMapDao( Connection con, int mid ) {
        this.con = con;
        this.mapTable = "cost_map_" + mid;
        this.itemTable = "cost_map_item_" + mid;
    }

    public List<CostMap> list() throws SQLException {
        List<CostMap> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + mapTable + " ORDER BY id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( costMap( rs ) );
            }
        }
        return result;
    }

    /**
     * Карта или null.
     */
    public CostMap get( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + mapTable + " WHERE id=?" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? costMap( rs ) : null;
            }
        }
    }

    /**
     * Сохраняет название карты; код меньше 1 - новая. Возвращает код карты.
     */
    public int update( int id, String title ) throws SQLException {
        // Ids below 1 mean a new map; the generated key is returned, or 0 when the driver reports
        // none.
        if( id < 1 ) {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + mapTable + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS ) ) {
                ps.setString( 1, title );
                ps.executeUpdate();
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    return rs.next() ? rs.getInt( 1 ) : 0;
                }
            }
        }
        // An id with no row updates nothing, yet it is still returned unchanged.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + mapTable + " SET title=? WHERE id=?" ) ) {
            ps.setString( 1, title );
            ps.setInt( 2, id );
            ps.executeUpdate();
        }
        return id;
    }

    public void delete( int id ) throws SQLException {
        // Prices are deleted first, so no rows in the item table are left referring to a removed
        // map.
        itemDeleteAll( id );
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + mapTable + " WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Цены карты по возрастанию префикса; code - только этот префикс и начинающиеся с него, null -
     * все.
     */
    public List<Item> itemList( int mapId, String code ) throws SQLException {
        // LEFT(code, length) = code selects the prefix and every code that extends it: for code
        // 7495, rows 7495 and 74951 match but 749 does not. ORDER BY code is text order, so 10
        // sorts before 9.
        String query = "SELECT id, code, cost, title FROM " + itemTable + " WHERE map_id=?"
                       + (code != null ? " AND LEFT(code, ?)=?" : "") + " ORDER BY code";
        List<Item> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.setInt( 1, mapId );
            if( code != null ) {
                // Parameters 2 and 3 exist only when the prefix filter was added to the query.
                ps.setInt( 2, code.length() );
                ps.setString( 3, code );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( new Item( rs.getInt( 1 ), rs.getString( 2 ), rs.getBigDecimal( 3 ), rs.getString( 4 ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Ставит цену префиксу карты, добавляя его, если его нет; title null - название не меняется
     * (у нового префикса - пустое).
     */
    public void itemUpdate( int mapId, String code, BigDecimal cost, String title ) throws SQLException {
        // A new code is inserted; on a duplicate key only cost is overwritten, and title too only
        // when one was passed.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + itemTable + " (map_id, code, cost, title) VALUES (?, ?, ?, ?)"
                                                          + " ON DUPLICATE KEY UPDATE cost=VALUES(cost)"
                                                          + (title != null ? ", title=VALUES(title)" : "") ) ) {
            ps.setInt( 1, mapId );
            ps.setString( 2, code );
            ps.setBigDecimal( 3, cost );
            // The empty string matters only for an insert with a null title, because the update
            // clause then leaves title out.
            ps.setString( 4, title != null ? title : "" );
            ps.executeUpdate();
        }
    }

    /**
     * Удаляет префикс карты; false, если его не было.
     */
    public boolean itemDelete( int mapId, String code ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE map_id=? AND code=?" ) ) {
            ps.setInt( 1, mapId );
            ps.setString( 2, code );
            // The affected row count tells whether the code existed.
            return ps.executeUpdate() > 0;
        }
    }

    public void itemDeleteAll( int mapId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE map_id=?" ) ) {
            ps.setInt( 1, mapId );
            ps.executeUpdate();
        }
    }

    /**
     * Column 1 must be id and column 2 title, as both map SELECTs list them.
     */
    private static CostMap costMap( ResultSet rs ) throws SQLException {
        CostMap map = new CostMap();
        map.setId( rs.getInt( 1 ) );
        map.setTitle( rs.getString( 2 ) );
        return map;
    }
}
