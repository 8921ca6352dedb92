package ru.seltevo.bgbilling.kernel.script.server;

import java.io.PrintWriter;
import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Глобальный скрипт: класс, выполняемый на сервере по команде пользователя ("Выполнить сейчас")
 * или задачей планировщика.
 */
public interface GlobalScript {

    /**
     * @param out вывод скрипта, его получает пользователь
     */
    public void execute( Setup setup, Connection con, PrintWriter out ) throws Exception;
}
