/*
 * Provides a running server for tests: before each test class it starts a BGServer if none is
 * running yet and logs the client in as admin at that server's port. sql() runs update statements
 * on a fresh database connection.
 */
package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Запускает BGServer один раз на свободном порту над тестовой базой и входит в него как admin.
 */
public abstract class ServerTestBase {

    private static BGServer server;

    @BeforeAll
    public static void startServer() throws Exception {
        // The static field keeps one server for the whole JVM, so only the first test class starts
        // it and later classes just log in again.
        if( server == null ) {
            server = new BGServer( Setup.getSetup() );
            server.start();
        }
        ClientContext.connect( serverUrl(), "admin", "admin" );
    }

    protected static String serverUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    protected static void sql( String... queries ) throws SQLException {
        // Connection and statement are closed after all queries; the first failing query throws
        // and the remaining ones are skipped.
        try( Connection con = Setup.getSetup().getDBConnection(); Statement st = con.createStatement() ) {
            for( String query : queries ) {
                st.executeUpdate( query );
            }
        }
    }
}
