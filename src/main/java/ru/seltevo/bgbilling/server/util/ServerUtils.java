/*
 * Static JDBC helpers for running parameterized statements, reading id and title rows into beans,
 * reading generated keys and checking or dropping tables. prepare is the shared step: it binds
 * parameters by position and always requests generated keys, so a statement it builds can
 * afterwards be passed to lastInsertId. The schema checks look only in the connection's current
 * database.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import ru.seltevo.common.model.IdTitle;

/**
 * Общие функции серверной части для работы с БД.
 */
public final class ServerUtils {

    private ServerUtils() {
    }

    /**
     * Код, сгенерированный последним INSERT выражения, подготовленного с RETURN_GENERATED_KEYS.
     */
    public static int lastInsertId( Statement st ) throws SQLException {
        try( ResultSet rs = st.getGeneratedKeys() ) {
            // Only the first column of the first generated-key row is read; 0 when the statement
            // produced no keys.
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    /**
     * Строки запроса query (первые столбцы - код и название) с параметрами params.
     */
    public static List<IdTitle> idTitleList( Connection con, String query, Object... params ) throws SQLException {
        // Plain IdTitle objects are built through its no-argument constructor.
        return idTitleList( con, IdTitle::new, query, params );
    }

    /**
     * Строки запроса query (первые столбцы - код и название) объектами factory.
     */
    public static <T extends IdTitle> List<T> idTitleList( Connection con, Supplier<T> factory, String query, Object... params ) throws SQLException {
        List<T> result = new ArrayList<>();
        try( PreparedStatement ps = prepare( con, query, params ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                // A new object per row from factory; column 1 gives the id and column 2 the title,
                // and further columns are ignored.
                T item = factory.get();
                item.setId( rs.getInt( 1 ) );
                item.setTitle( rs.getString( 2 ) );
                result.add( item );
            }
        }
        return result;
    }

    /**
     * Выполняет изменение query с параметрами params; возвращает число изменённых строк.
     */
    public static int update( Connection con, String query, Object... params ) throws SQLException {
        try( PreparedStatement ps = prepare( con, query, params ) ) {
            return ps.executeUpdate();
        }
    }

    /**
     * Выражение query с параметрами params (с RETURN_GENERATED_KEYS для lastInsertId).
     */
    public static PreparedStatement prepare( Connection con, String query, Object... params ) throws SQLException {
        // The caller owns the returned statement and must close it.
        PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
        for( int i = 0; i < params.length; i++ ) {
            ps.setObject( i + 1, params[i] );
        }
        return ps;
    }

    public static void dropExistTable( Connection con, String table ) throws SQLException {
        try( Statement st = con.createStatement() ) {
            // The table name is joined into the SQL text, since JDBC cannot bind identifiers; IF
            // EXISTS makes a missing table no error.
            st.executeUpdate( "DROP TABLE IF EXISTS " + table );
        }
    }

    public static boolean tableExists( Connection con, String table ) throws SQLException {
        // DATABASE() limits the search to the connection's current schema.
        return exists( con, "SELECT 1 FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?", table );
    }

    public static boolean columnExist( Connection con, String table, String column ) throws SQLException {
        return exists( con, "SELECT 1 FROM information_schema.columns WHERE table_schema=DATABASE() AND table_name=? AND column_name=?",
                       table, column );
    }

    private static boolean exists( Connection con, String query, String... params ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            for( int i = 0; i < params.length; i++ ) {
                ps.setString( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                // True when at least one row came back; its content is not read.
                return rs.next();
            }
        }
    }
}
