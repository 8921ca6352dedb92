package ru.seltevo.bgbilling.kernel.task.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Задача планировщика: класс, который планировщик создаёт и выполняет в назначенное время.
 */
public interface SchedulerTask {

    /**
     * @param params параметры задачи из задания
     */
    public void execute( ParameterMap params, Setup setup, Connection con ) throws Exception;
}
