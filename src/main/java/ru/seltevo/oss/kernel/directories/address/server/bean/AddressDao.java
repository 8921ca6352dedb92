/*
 * Reads and writes the address directory over one JDBC connection supplied by the caller. Cities
 * come straight from address_city, while streets, areas and quarters all go through cityItems,
 * which joins each table to address_city and fills in the item's city. streetSearch turns its
 * filters and paging into extra SQL and bind values and passes them to cityItems. The house
 * methods check for duplicates before an insert or update, look up a postal index with a
 * street-wide fallback, and format a one-line address.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Справочник адресов: address_city, address_street, address_area, address_quarter,
 * address_house.
 */
public class AddressDao {

    /**
     * Every method uses this connection; statements and result sets are closed by
     * try-with-resources, but the connection itself is never closed here.
     */
    private final Connection con;

    public AddressDao( Connection con ) {
        this.con = con;
    }

    public List<City> cityList() throws SQLException {
        List<City> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM address_city ORDER BY title" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( new City( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        return result;
    }

    /**
     * An empty where clause and no bind values, so cityItems adds its default ORDER BY x.title,
     * c.title.
     */
    public List<Street> streetList() throws SQLException {
        return cityItems( "address_street", Street::new, "", List.of() );
    }

    public List<Area> areaList() throws SQLException {
        return cityItems( "address_area", Area::new, "", List.of() );
    }

    public List<Quarter> quarterList() throws SQLException {
        return cityItems( "address_quarter", Quarter::new, "", List.of() );
    }

    /**
     * Улицы по маскам названий улицы и города (вхождение, без учёта регистра).
     */
    public List<Street> streetSearch( int cityId, String streetMask, String cityMask, Page page ) throws SQLException {
        // Conditions and their values are appended in step, so the i-th ? always matches
        // values.get(i). The paging clause comes last because LIMIT has to follow the conditions.
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<>();
        // A cityId of zero or less adds no condition, so every city matches.
        if( cityId > 0 ) {
            where.append( " AND c.id=?" );
            values.add( cityId );
        }
        // Null or blank masks are skipped. A mask is trimmed and wrapped in % for a substring
        // match, so " len " becomes "%len%". Any % or _ the user typed keeps its LIKE meaning.
        if( streetMask != null && !streetMask.isBlank() ) {
            where.append( " AND x.title LIKE ?" );
            values.add( "%" + streetMask.trim() + "%" );
        }
        if( cityMask != null && !cityMask.isBlank() ) {
            where.append( " AND c.title LIKE ?" );
            values.add( "%" + cityMask.trim() + "%" );
        }
        // Paging applies only when pageSize > 0. ORDER BY is written here because LIMIT must
        // follow it, and cityItems then skips its own ordering because the string now contains
        // ORDER BY.
        if( page != null && page.getPageSize() > 0 ) {
            where.append( " ORDER BY x.title, c.title LIMIT ?, ?" );
            // The offset comes from a 1-based page index, with 0 or a negative index treated as
            // page 1. For example, pageIndex 3 with pageSize 20 gives LIMIT 40, 20, which is
            // offset 40, count 20.
            values.add( (Math.max( page.getPageIndex(), 1 ) - 1) * page.getPageSize() );
            values.add( page.getPageSize() );
        }
        return cityItems( "address_street", Street::new, where.toString(), values );
    }

    /**
     * Элементы таблицы города (улицы, районы, кварталы) с их городами; where - условия после
     * WHERE 1=1 (x - таблица, c - город) и порядок, иначе - по названию.
     */
    private <T extends IdTitle> List<T> cityItems( String table, Supplier<T> factory, String where, List<Object> values ) throws SQLException {
        List<T> result = new ArrayList<>();
        // The table name is concatenated, not bound, so it must be one of this class's fixed
        // names. The inner join drops any row whose cityid has no matching city. The default order
        // is added only when where has no ORDER BY, so any ORDER BY inside where must come after
        // all the conditions.
        String query = "SELECT x.id, x.title, c.id, c.title FROM " + table + " AS x JOIN address_city AS c ON c.id=x.cityid WHERE 1=1" + where
                       + (where.contains( "ORDER BY" ) ? "" : " ORDER BY x.title, c.title");
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            // JDBC parameters start at 1, hence i + 1. setObject lets Integer offsets and String
            // masks share one list.
            for( int i = 0; i < values.size(); i++ ) {
                ps.setObject( i + 1, values.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    // Each row gets a new item from the factory. The instanceof chain sets cityId
                    // and city for Street, Area and Quarter only; any other IdTitle subtype keeps
                    // just its id and title.
                    T item = factory.get();
                    item.setId( rs.getInt( 1 ) );
                    item.setTitle( rs.getString( 2 ) );
                    City city = new City( rs.getInt( 3 ), rs.getString( 4 ) );
                    if( item instanceof Street street ) {
                        street.setCityId( city.getId() );
                        street.setCity( city );
                    }
                    else if( item instanceof Area area ) {
                        area.setCityId( city.getId() );
                        area.setCity( city );
                    }
                    else if( item instanceof Quarter quarter ) {
                        quarter.setCityId( city.getId() );
                        quarter.setCity( city );
                    }
                    result.add( item );
                }
            }
        }
        return result;
    }

    /**
     * Дома улицы по номеру и дроби: код и запись дома ("12/1").
     */
    public List<Map.Entry<Integer, String>> houseList( int streetId ) throws SQLException {
        List<Map.Entry<Integer, String>> result = new ArrayList<>();
        // Sorted by the numeric house number, then frac. The text is the number with frac appended
        // and no separator: house 12 with frac "/1" gives "12/1", and with an empty frac gives
        // "12".
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, house, frac FROM address_house WHERE streetid=? ORDER BY house, frac" ) ) {
            ps.setInt( 1, streetId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( Map.entry( rs.getInt( 1 ), rs.getInt( 2 ) + rs.getString( 3 ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Сохраняет дом, id &lt;= 0 - новый; возвращает код дома.
     */
    public int houseUpdate( House house ) throws SQLException, BGMessageException {
        // A street is required; a streetId of zero or less throws before any query runs.
        if( house.getStreetId() <= 0 ) {
            throw new BGMessageException( "Не выбрана улица" );
        }
        // Looks for another house on the same street with the same number and frac. id<>? leaves
        // out the house being saved, so re-saving an unchanged house is not reported as a
        // duplicate.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM address_house WHERE streetid=? AND house=? AND frac=? AND id<>?" ) ) {
            ps.setInt( 1, house.getStreetId() );
            ps.setInt( 2, house.getHouse() );
            ps.setString( 3, house.getFrac() );
            ps.setInt( 4, house.getId() );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    throw new BGMessageException( "Дом " + house.getHouse() + house.getFrac() + " на этой улице уже есть" );
                }
            }
        }
        // Both statements share the same first eight parameters, so the binding below serves both;
        // only UPDATE adds the id as the ninth.
        String query = house.getId() > 0
                       ? "UPDATE address_house SET streetid=?, house=?, frac=?, areaid=?, quarterid=?, post_index=?, amount=?, comment=? WHERE id=?"
                       : "INSERT INTO address_house (streetid, house, frac, areaid, quarterid, post_index, amount, comment) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setInt( 1, house.getStreetId() );
            ps.setInt( 2, house.getHouse() );
            ps.setString( 3, house.getFrac() );
            ps.setInt( 4, house.getAreaId() );
            ps.setInt( 5, house.getQuarterId() );
            ps.setString( 6, house.getPostIndex() );
            ps.setInt( 7, house.getAmount() );
            ps.setString( 8, house.getComment() );
            // An update returns the existing id unchanged.
            if( house.getId() > 0 ) {
                ps.setInt( 9, house.getId() );
                ps.executeUpdate();
                return house.getId();
            }
            ps.executeUpdate();
            // The generated key of the inserted row becomes the returned house id.
            try( ResultSet rs = ps.getGeneratedKeys() ) {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    /**
     * First looks for the exact house: by id when houseId > 0, otherwise by street, number and
     * frac. post_index<>'' skips empty indexes, so a house without an index falls through to the
     * street-wide step. That step always uses streetId, even when houseId was given.
     */
    public String houseIndexGet( int streetId, int house, String frac, int houseId ) throws SQLException {
        String query = houseId > 0 ? "SELECT post_index FROM address_house WHERE id=? AND post_index<>''"
                                   : "SELECT post_index FROM address_house WHERE streetid=? AND house=? AND frac=? AND post_index<>''";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            if( houseId > 0 ) {
                ps.setInt( 1, houseId );
            }
            else {
                ps.setInt( 1, streetId );
                ps.setInt( 2, house );
                ps.setString( 3, frac );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    return rs.getString( 1 );
                }
            }
        }
        // Fallback: the index shared by the most houses on the street, with ties going to the
        // index first in sort order. For example, counts A:5, B:5, C:2 give A. If no house on the
        // street has an index, the result is "".
        try( PreparedStatement ps = con.prepareStatement( "SELECT post_index FROM address_house WHERE streetid=? AND post_index<>''"
                                                          + " GROUP BY post_index ORDER BY COUNT(*) DESC, post_index LIMIT 1" ) ) {
            ps.setInt( 1, streetId );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? rs.getString( 1 ) : "";
            }
        }
    }

    /**
     * Адрес дома строкой: "Город, Улица, д. 12/1", либо null, если дома нет.
     */
    public String houseAddress( int houseId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT c.title, s.title, h.house, h.frac FROM address_house AS h"
            + " JOIN address_street AS s ON s.id=h.streetid JOIN address_city AS c ON c.id=s.cityid WHERE h.id=?" ) ) {
            ps.setInt( 1, houseId );
            try( ResultSet rs = ps.executeQuery() ) {
                // Inner joins, so null is also returned when the house's street or city row is
                // missing. The number and frac are joined with no separator, as in houseList.
                return rs.next() ? rs.getString( 1 ) + ", " + rs.getString( 2 ) + ", д. " + rs.getInt( 3 ) + rs.getString( 4 ) : null;
            }
        }
    }
}
