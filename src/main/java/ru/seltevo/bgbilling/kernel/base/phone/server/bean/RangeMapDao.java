/*
 * Reads and writes range groups and their number ranges for one module instance. Table names are
 * fixed from mid at construction, and all values are bound as parameters. Groups are created or
 * renamed by update and removed together with their ranges by delete. Ranges are listed in numeric
 * order, saved by itemUpdate, and looked up by exact bounds through itemId, so an import can
 * choose between insert and update. The connection belongs to the caller.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.common.TimeUtils;

/**
 * Группы диапазонов номеров экземпляра модуля mid (range_map_&lt;mid&gt;) и их диапазоны
 * (range_map_item_&lt;mid&gt;).
 */
public class RangeMapDao {

    /**
     * Shared by all methods; each statement and result set is closed, the connection is not.
     */
    private final Connection con;
    private final String mapTable;
    private final String itemTable;

    public RangeMapDao( Connection con, int mid ) {
        this.con = con;
        // mid 3 gives range_map_3 and range_map_item_3.
        this.mapTable = "range_map_" + mid;
        this.itemTable = "range_map_item_" + mid;
    }

    public List<RangeMap> list( boolean byTitle ) throws SQLException {
        List<RangeMap> result = new ArrayList<>();
        // byTitle sorts by title with id as tie-breaker; otherwise by id alone.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + mapTable + " ORDER BY " + (byTitle ? "title, id" : "id") );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                RangeMap map = new RangeMap();
                map.setId( rs.getInt( 1 ) );
                map.setTitle( rs.getString( 2 ) );
                result.add( map );
            }
        }
        return result;
    }

    /**
     * Сохраняет группу; код меньше 1 - новая. Возвращает код группы.
     */
    public int update( int id, String title ) throws SQLException {
        // Ids below 1 insert a new group and return its generated key, or 0 if none is reported.
        if( id < 1 ) {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + mapTable + " (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS ) ) {
                ps.setString( 1, title );
                ps.executeUpdate();
                return generatedId( ps );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + mapTable + " SET title=? WHERE id=?" ) ) {
            ps.setString( 1, title );
            ps.setInt( 2, id );
            // A missing id changes nothing but is still returned.
            ps.executeUpdate();
        }
        return id;
    }

    public void delete( int id ) throws SQLException {
        // Ranges go first, so none are left under a removed group.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE map_id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + mapTable + " WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * Диапазоны группы по возрастанию начала; date - только действующие на эту дату.
     */
    public List<RangeMapItem> itemList( int mapId, Date date ) throws SQLException {
        String query = "SELECT id, range_from, range_to, date1, date2, title FROM " + itemTable + " WHERE map_id=?"
                       + (date != null ? " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)" : "")
                       + " ORDER BY LENGTH(range_from), range_from, range_to, id";
        List<RangeMapItem> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.setInt( 1, mapId );
            if( date != null ) {
                // The same date fills both placeholders, one for each bound.
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( date ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( date ) );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    RangeMapItem item = new RangeMapItem();
                    item.setId( rs.getInt( 1 ) );
                    item.setRangeFrom( rs.getString( 2 ) );
                    item.setRangeTo( rs.getString( 3 ) );
                    // Each JDBC date is copied into a plain java.util.Date; a NULL column stays
                    // null.
                    item.setDateFrom( rs.getDate( 4 ) != null ? new Date( rs.getDate( 4 ).getTime() ) : null );
                    item.setDateTo( rs.getDate( 5 ) != null ? new Date( rs.getDate( 5 ).getTime() ) : null );
                    item.setTitle( rs.getString( 6 ) );
                    result.add( item );
                }
            }
        }
        return result;
    }

    /**
     * Сохраняет диапазон группы; код 0 - новый. Возвращает код диапазона.
     */
    public int itemUpdate( int mapId, RangeMapItem item ) throws SQLException {
        // Only id 0 inserts. Any other id, negative included, updates the row with that id in this
        // group.
        String query = item.getId() == 0
                       ? "INSERT INTO " + itemTable + " (range_from, range_to, date1, date2, title, map_id) VALUES (?, ?, ?, ?, ?, ?)"
                       : "UPDATE " + itemTable + " SET range_from=?, range_to=?, date1=?, date2=?, title=? WHERE map_id=? AND id=?";
        // Generated keys are requested for both statements but read only after an insert.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, item.getRangeFrom() );
            ps.setString( 2, item.getRangeTo() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( item.getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( item.getDateTo() ) );
            ps.setString( 5, item.getTitle() != null ? item.getTitle() : "" );
            // map_id sits at index 6 in both statements, so the first six bindings are shared and
            // only the update needs the id at index 7.
            ps.setInt( 6, mapId );
            if( item.getId() != 0 ) {
                ps.setInt( 7, item.getId() );
            }
            ps.executeUpdate();
            // For an update the passed id is returned even if no row of this group had it.
            return item.getId() == 0 ? generatedId( ps ) : item.getId();
        }
    }

    public void itemDelete( int mapId, int itemId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE map_id=? AND id=?" ) ) {
            ps.setInt( 1, mapId );
            ps.setInt( 2, itemId );
            ps.executeUpdate();
        }
    }

    /**
     * Удаляет все диапазоны группы.
     */
    public void itemDeleteAll( int mapId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + itemTable + " WHERE map_id=?" ) ) {
            ps.setInt( 1, mapId );
            ps.executeUpdate();
        }
    }

    /**
     * Код диапазона группы с этими началом и концом, либо 0.
     */
    public int itemId( int mapId, String rangeFrom, String rangeTo ) throws SQLException {
        // Bounds compare as exact strings, so 0495 and 495 are different ranges; if several rows
        // are equal, whichever the database returns first wins.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM " + itemTable + " WHERE map_id=? AND range_from=? AND range_to=?" ) ) {
            ps.setInt( 1, mapId );
            ps.setString( 2, rangeFrom );
            ps.setString( 3, rangeTo );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    private static int generatedId( PreparedStatement ps ) throws SQLException {
        try( ResultSet rs = ps.getGeneratedKeys() ) {
            // 0 when the driver returns no key.
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }
}
