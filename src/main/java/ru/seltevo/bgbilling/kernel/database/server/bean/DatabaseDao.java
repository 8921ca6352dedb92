/*
 * Reads the current schema's information_schema and table contents over one caller-supplied JDBC
 * connection, and drops tables. Every method taking a table name first passes it through
 * checkTable, and only the returned catalog name is wrapped by quote into SQL text. Masks,
 * suffixes, limits and offsets go in as bind parameters. getTableInfo calls count, so the name is
 * checked twice on that path.
 */
package ru.seltevo.bgbilling.kernel.database.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Каталог текущей базы (information_schema) и данные её таблиц. Название таблицы попадает в
 * текст запроса только после проверки по каталогу.
 */
public class DatabaseDao {

    /**
     * Owned by the caller. Only statements and result sets are closed here, by try-with-resources.
     */
    private final Connection con;

    public DatabaseDao( Connection con ) {
        this.con = con;
    }

    /**
     * Экземпляры модулей: код - название.
     */
    public Map<Integer, String> getModules() throws SQLException {
        // LinkedHashMap keeps the ORDER BY id sequence for callers that list modules in order.
        Map<Integer, String> result = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM module ORDER BY id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.put( rs.getInt( 1 ), rs.getString( 2 ) );
            }
        }
        return result;
    }

    /**
     * Таблицы текущей базы с размером данных и индексов в байтах, по названию.
     *
     * @param mask REGEXP названия, пустая - любое
     * @param mid при mid &gt; 0 - только таблицы с окончанием "_mid"
     */
    public Map<String, Long> getTableSizes( String mask, int mid ) throws SQLException {
        // COALESCE turns a NULL length into 0, so the sum is never NULL. The table_type filter
        // leaves views out.
        StringBuilder query = new StringBuilder( "SELECT table_name, COALESCE(data_length, 0) + COALESCE(index_length, 0)"
            + " FROM information_schema.TABLES WHERE table_schema=DATABASE() AND table_type='BASE TABLE'" );
        if( !Utils.isBlankString( mask ) ) {
            query.append( " AND table_name REGEXP ?" );
        }
        if( mid > 0 ) {
            query.append( " AND table_name LIKE ?" );
        }
        query.append( " ORDER BY table_name" );

        Map<String, Long> result = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) ) {
            int index = 1;
            // Bind indexes follow the same conditions that appended the clauses, so with no mask
            // the mid pattern takes index 1.
            if( !Utils.isBlankString( mask ) ) {
                ps.setString( index++, mask );
            }
            if( mid > 0 ) {
                // The backslash makes the underscore literal in LIKE. For mid 3 the pattern %\_3
                // matches names ending in _3, but not ones ending in 13.
                ps.setString( index++, "%\\_" + mid );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.put( rs.getString( 1 ), rs.getLong( 2 ) );
                }
            }
        }
        return result;
    }

    /**
     * Название таблицы текущей базы так, как оно записано в каталоге.
     *
     * @throws BGException если такой таблицы нет
     */
    public String checkTable( String table ) throws SQLException, BGException {
        // A blank name skips the query and falls through to the exception.
        if( !Utils.isBlankString( table ) ) {
            try( PreparedStatement ps = con.prepareStatement( "SELECT table_name FROM information_schema.TABLES"
                + " WHERE table_schema=DATABASE() AND table_type='BASE TABLE' AND table_name=?" ) ) {
                ps.setString( 1, table );
                try( ResultSet rs = ps.executeQuery() ) {
                    while( rs.next() ) {
                        // The SQL comparison may accept other letter cases depending on collation.
                        // The exact equals check returns only a name spelled as in the catalog.
                        if( rs.getString( 1 ).equals( table ) ) {
                            return table;
                        }
                    }
                }
            }
        }
        // Thrown for blank, unknown, view or differently-cased names, so no caller ever quotes
        // such a name.
        throw new BGException( "Таблица не найдена: " + table );
    }

    /**
     * Строка таблицы в каталоге как JSON {name, value}; TABLE_ROWS - точное число записей.
     */
    public List<String> getTableInfo( String table ) throws SQLException, BGException {
        table = checkTable( table );
        List<String> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM information_schema.TABLES"
            + " WHERE table_schema=DATABASE() AND table_name=?" ) ) {
            ps.setString( 1, table );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    ResultSetMetaData md = rs.getMetaData();
                    for( int i = 1; i <= md.getColumnCount(); i++ ) {
                        String name = md.getColumnLabel( i ).toUpperCase();
                        // в каталоге InnoDB даёт лишь оценку числа записей
                        Object value = "TABLE_ROWS".equals( name ) ? count( table ) : rs.getString( i );
                        // A null value becomes JSONObject.NULL because org.json drops a key whose
                        // value is put as null.
                        result.add( new JSONObject().put( "name", name ).put( "value", value != null ? value : JSONObject.NULL ).toString() );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Названия столбцов таблицы по порядку.
     */
    public List<String> getHeaders( String table ) throws SQLException, BGException {
        table = checkTable( table );
        List<String> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT column_name FROM information_schema.COLUMNS"
            + " WHERE table_schema=DATABASE() AND table_name=? ORDER BY ordinal_position" ) ) {
            ps.setString( 1, table );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( rs.getString( 1 ) );
                }
            }
        }
        return result;
    }

    /**
     * Записи таблицы начиная с offset (с 0): столбец - значение (null для NULL) в порядке столбцов.
     *
     * @param limit наибольшее число записей, меньше 0 - все
     */
    public List<Map<String, String>> getRows( String table, int offset, int limit ) throws SQLException, BGException {
        table = checkTable( table );
        List<Map<String, String>> result = new ArrayList<>();
        // A negative offset returns an empty list, but only after checkTable, so an unknown table
        // still throws.
        if( offset < 0 ) {
            return result;
        }
        // With a negative limit no LIMIT/OFFSET clause is added, so every row is read and offset
        // has no effect. getTableData passes offset 0 in that case.
        String query = "SELECT * FROM " + quote( table ) + (limit >= 0 ? " LIMIT ? OFFSET ?" : "");
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            if( limit >= 0 ) {
                ps.setInt( 1, limit );
                ps.setInt( 2, offset );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                ResultSetMetaData md = rs.getMetaData();
                while( rs.next() ) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for( int i = 1; i <= md.getColumnCount(); i++ ) {
                        row.put( md.getColumnLabel( i ), rs.getString( i ) );
                    }
                    result.add( row );
                }
            }
        }
        return result;
    }

    /**
     * Точное число записей таблицы.
     */
    public long count( String table ) throws SQLException, BGException {
        // checkTable runs inside quote, so the COUNT query is built only from a catalog-confirmed
        // name. An empty result gives 0.
        try( Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM " + quote( checkTable( table ) ) ) ) {
            return rs.next() ? rs.getLong( 1 ) : 0;
        }
    }

    /**
     * Удаляет таблицы; если хоть одной нет, не удаляет ни одной.
     */
    public void dropTables( List<String> tables ) throws SQLException, BGException {
        StringBuilder names = new StringBuilder();
        // All names are checked before any SQL runs, so one unknown name throws and nothing is
        // dropped.
        for( String table : tables ) {
            names.append( names.length() > 0 ? ", " : "" ).append( quote( checkTable( table ) ) );
        }
        // An empty list leaves names empty and no DROP statement is issued.
        if( names.length() > 0 ) {
            try( Statement st = con.createStatement() ) {
                st.executeUpdate( "DROP TABLE " + names );
            }
        }
    }

    private static String quote( String name ) {
        // Doubling backticks keeps a name containing a backtick inside one quoted identifier.
        return "`" + name.replace( "`", "``" ) + "`";
    }
}
