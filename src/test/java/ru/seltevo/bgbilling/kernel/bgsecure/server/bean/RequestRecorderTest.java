/*
 * Checks that only requests made by the user whose recording is open end up in that recording,
 * each as a module and action pair. Three requests are sent as the cashier and one as the
 * administrator. The result is read back through the role service. The session must be switched
 * back to the administrator afterwards.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.ServerTestBase;

/**
 * Запись действий: пишутся запросы только того пользователя, чья запись идёт; действие ищется в
 * описании модуля запроса, затем в описании ядра.
 */
public class RequestRecorderTest extends ServerTestBase {

    @Test
    public void recordsRecordingUserByModuleThenKernel() throws Exception {
        // Module 9, user 3 "cashier" and an open recording log 200 for user 3; the test later
        // looks up log 200 by this id.
        sql( "INSERT IGNORE INTO module (id, name, title) VALUES (9, 'testmod', 'Тестовый')",
             "INSERT IGNORE INTO user (id, login, pswd, name) VALUES (3, 'cashier', 'cashier', 'Кассир')",
             "INSERT INTO request_record_log (id, user_id, title, start_time) VALUES (200, 3, 'Кассир', NOW())" );
        ClientContext context = new ClientContext( "admin", 0, 0, "" );
        Request ping = new Request().setModule( "test" ).setAction( "Ping" ).setAttribute( "mid", 9 );
        // Sent while still logged in as the administrator, so it must not appear in log 200 even
        // though it is the same request sent again below.
        context.getDocument( ping );
        // From here on, every request runs in the cashier's session, which is the user being
        // recorded.
        ClientContext.connect( serverUrl(), "cashier", "cashier" );
        try {
            context.getDocument( ping );
            context.getDocument( new Request().setModule( "admin.resource" ).setAction( "IPResourceTable" ).setAttribute( "mid", 9 ) );
            context.getPort( ModuleService.class, 9 ).moduleList();
        }
        finally {
            // Restored in finally so the shared session is back to the administrator even if a
            // request fails; the role service call below also needs it.
            ClientContext.connect( serverUrl(), "admin", "admin" );
        }
        Set<String> actions = context.getPort( RoleService.class ).searchRequestRecordLogList().getList().stream()
            .filter( log -> log.getId() == 200 ).findFirst().orElseThrow().getActions().stream()
            .map( action -> action.getModuleId() + ":" + action.getActionId() ).collect( Collectors.toSet() );
        // Each entry is moduleId:actionId. Module 0 entries are actions found in the kernel's
        // description, not the module's. The Set drops any repeated action.
        assertEquals( Set.of( "9:1", "0:80", "0:40" ), actions );
    }
}
