package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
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
}
