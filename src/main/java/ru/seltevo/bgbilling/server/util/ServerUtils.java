package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    public static void dropExistTable( Connection con, String table ) throws SQLException {
        try( Statement st = con.createStatement() ) {
            st.executeUpdate( "DROP TABLE IF EXISTS " + table );
        }
    }

    public static boolean tableExists( Connection con, String table ) throws SQLException {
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
                return rs.next();
            }
        }
    }
}
