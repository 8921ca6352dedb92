/*
 * Implements the table-browsing web service on top of DatabaseDao, creating a new DAO over
 * getConnection() in each call and passing SQLException through error(). searchTableNames loads
 * all matching tables, labels each with a subsystem from the module list and sorts them in memory.
 * It then cuts one page and writes the clamped index and total count back into the caller's Page.
 * The row methods turn the DAO's column maps into JSON, mapping SQL NULL to JSONObject.NULL so the
 * key stays present.
 */
package ru.seltevo.bgbilling.kernel.database.server.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.bgbilling.kernel.database.server.bean.DatabaseDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService")
public class DatabaseServiceImpl extends AbstractService implements DatabaseService {

    /** Подсистема таблиц, не принадлежащих экземпляру модуля. */
    private static final String KERNEL = "Ядро";

    /** Таблица в списке: название, подсистема, размер в байтах. */
    private record TableRow( String name, String subsystem, long size ) {
    }

    @Override
    public List<String> getModulePluginList() throws BGException {
        try {
            List<String> result = new ArrayList<>();
            // Id 0 matches searchTableNames, where mid 0 applies no module suffix filter and so
            // lists all tables.
            result.add( new JSONObject().put( "id", 0 ).put( "title", "Все" ).toString() );
            for( Map.Entry<Integer, String> e : new DatabaseDao( getConnection() ).getModules().entrySet() ) {
                result.add( new JSONObject().put( "id", e.getKey() ).put( "title", e.getValue() ).toString() );
            }
            return result;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public SearchResult<String> searchTableNames( int mid, String mask, String[] sort, Page page ) throws BGException {
        try {
            DatabaseDao dao = new DatabaseDao( getConnection() );
            Map<Integer, String> modules = dao.getModules();
            List<TableRow> rows = new ArrayList<>();
            // The DAO filters by mask and mid in SQL. Subsystem and sort order are added here
            // because they depend on the module list.
            for( Map.Entry<String, Long> e : dao.getTableSizes( mask, mid ).entrySet() ) {
                rows.add( new TableRow( e.getKey(), subsystem( e.getKey(), modules ), e.getValue() ) );
            }
            rows.sort( comparator( sort ) );

            // A caller's Page object is changed in place and returned. A null page gets a new
            // Page, whose page size decides whether all rows are returned.
            Page resultPage = page != null ? page : new Page();
            int from = 0;
            int to = rows.size();
            if( resultPage.getPageSize() > 0 ) {
                // страница за последней (например, после удаления таблиц) заменяется последней
                int pageCount = Math.max( 1, (rows.size() + resultPage.getPageSize() - 1) / resultPage.getPageSize() );
                resultPage.setPageIndex( Math.min( Math.max( resultPage.getPageIndex(), 1 ), pageCount ) );
                from = (resultPage.getPageIndex() - 1) * resultPage.getPageSize();
                to = Math.min( rows.size(), from + resultPage.getPageSize() );
            }
            // The total count is set even when the page size is 0 and every row is returned.
            resultPage.setRecordCount( rows.size() );

            List<String> list = new ArrayList<>();
            for( TableRow row : rows.subList( from, to ) ) {
                // Bytes are converted to megabytes with two decimals, rounded half up. For
                // example, 1572864 bytes give 1.50.
                BigDecimal size = BigDecimal.valueOf( row.size() ).divide( BigDecimal.valueOf( 1024 * 1024 ), 2, RoundingMode.HALF_UP );
                list.add( new JSONObject().put( "name", row.name() ).put( "subsystem", row.subsystem() ).put( "size", size ).toString() );
            }

            SearchResult<String> result = new SearchResult<>();
            result.setList( list );
            result.setPage( resultPage );
            return result;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<String> getTableInfo( String table ) throws BGException {
        try {
            return new DatabaseDao( getConnection() ).getTableInfo( table );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<String> getTableDataRecord( String table, int offset ) throws BGException {
        try {
            List<String> result = new ArrayList<>();
            // Limit 1 reads at most one row, so the result is that row's columns as {name, value}
            // in column order, or an empty list past the end.
            for( Map<String, String> row : new DatabaseDao( getConnection() ).getRows( table, offset, 1 ) ) {
                for( Map.Entry<String, String> e : row.entrySet() ) {
                    result.add( new JSONObject().put( "name", e.getKey() ).put( "value", value( e.getValue() ) ).toString() );
                }
            }
            return result;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<String> getTableDataHeaders( String table ) throws BGException {
        try {
            return new DatabaseDao( getConnection() ).getHeaders( table );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<String> getTableData( String table, Page page ) throws BGException {
        try {
            int offset = 0;
            int limit = -1;
            if( page != null && page.getPageSize() > 0 ) {
                // A page index below 1 is treated as 1. For example, index 3 at size 50 gives
                // offset 100 and limit 50.
                offset = (Math.max( page.getPageIndex(), 1 ) - 1) * page.getPageSize();
                // Without a positive page size the limit stays -1, and the DAO then reads the
                // whole table.
                limit = page.getPageSize();
            }
            List<String> result = new ArrayList<>();
            for( Map<String, String> row : new DatabaseDao( getConnection() ).getRows( table, offset, limit ) ) {
                JSONObject json = new JSONObject();
                row.forEach( ( name, value ) -> json.put( name, value( value ) ) );
                result.add( json.toString() );
            }
            return result;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void dropTables( List<String> tables ) throws BGException {
        // A null or empty list returns before any connection is requested.
        if( tables == null || tables.isEmpty() ) {
            return;
        }
        try {
            new DatabaseDao( getConnection() ).dropTables( tables );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    /**
     * Название экземпляра модуля, если название таблицы оканчивается на "_код" существующего
     * экземпляра, иначе "Ядро".
     */
    private static String subsystem( String table, Map<Integer, String> modules ) {
        int pos = table.lastIndexOf( '_' );
        if( pos >= 0 ) {
            // The text after the last underscore is parsed with -1 as the default value. A name
            // like contract_parameter or one without a matching module id therefore falls to the
            // kernel label.
            String title = modules.get( Utils.parseInt( table.substring( pos + 1 ), -1 ) );
            if( title != null ) {
                return title;
            }
        }
        return KERNEL;
    }

    /**
     * Порядок списка таблиц по сортировке вида {"size desc", "name"}; последним - по названию.
     */
    private static Comparator<TableRow> comparator( String[] sort ) throws BGException {
        Comparator<TableRow> result = null;
        if( sort != null ) {
            for( String item : sort ) {
                if( item == null ) {
                    continue;
                }
                // Splitting on runs of whitespace lets "size   DESC" work. A blank item trims to
                // "" and is skipped by the next check.
                String[] parts = item.trim().split( "\\s+" );
                if( parts[0].isEmpty() ) {
                    continue;
                }
                Comparator<TableRow> column = switch( parts[0] ) {
                    case "name" -> Comparator.comparing( TableRow::name );
                    case "subsystem" -> Comparator.comparing( TableRow::subsystem );
                    case "size" -> Comparator.comparingLong( TableRow::size );
                    // An unknown column name rejects the whole request instead of ignoring that
                    // item.
                    default -> throw new BGException( "Неизвестный столбец сортировки: " + parts[0] );
                };
                // Only a bare column or a column followed by asc or desc, in any case, is
                // accepted. A third word is an error.
                if( parts.length > 2 || (parts.length == 2 && !parts[1].equalsIgnoreCase( "asc" ) && !parts[1].equalsIgnoreCase( "desc" )) ) {
                    throw new BGException( "Неверная сортировка: " + item );
                }
                if( parts.length == 2 && parts[1].equalsIgnoreCase( "desc" ) ) {
                    column = column.reversed();
                }
                // Earlier items take priority, and later ones only break ties.
                result = result == null ? column : result.thenComparing( column );
            }
        }
        Comparator<TableRow> byName = Comparator.comparing( TableRow::name );
        // Name is always the final key, so equal sizes or subsystems still come out in a stable,
        // repeatable order.
        return result == null ? byName : result.thenComparing( byName );
    }

    /**
     * Значение столбца для JSON: NULL - JSONObject.NULL.
     */
    private static Object value( String value ) {
        return value != null ? value : JSONObject.NULL;
    }
}
