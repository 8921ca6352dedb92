package seltevo.billing.server.admin.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import seltevo.billing.module.common.DBInfoManager;

import ru.seltevo.bgbilling.server.ServerTestBase;

/**
 * Клиент узнаёт версию сервера (по ней кнопка "javadocs" скриптов открывает документацию).
 */
public class ActionServerInfoTest extends ServerTestBase {

    @Test
    public void clientGetsServerVersion() throws Exception {
        // Reads the version the client received over the connection, not only the server constant.
        assertEquals( ActionServerInfo.VERSION, DBInfoManager.getManager().getActiveDBInfo().getServerVersion() );
    }
}
