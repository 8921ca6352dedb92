package ru.seltevo.bgbilling.kernel.script.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Обработчик события, назначаемый скрипту поведения или глобально.
 */
public interface EventScript {

    /**
     * event is the raw event object, so implementations check its class themselves. All handlers
     * of one event share con.
     */
    public void onEvent( Object event, Setup setup, Connection con ) throws Exception;
}
