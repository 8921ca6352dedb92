/*
 * Scheduler task that reads script.id, loads that script through GlobalScriptExecutor and runs it
 * on the task's connection. The script's output is captured in a string and printed to standard
 * output.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.SchedulerTask;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

/**
 * Задача планировщика "Выполнение глобального скрипта": параметр script.id - код скрипта; вывод
 * скрипта идёт в журнал сервера.
 */
public class GlobalScriptTask implements SchedulerTask {

    @Override
    public void execute( ParameterMap params, Setup setup, Connection con ) throws Exception {
        // A missing or unparsable value becomes 0 and is rejected below, as is any negative id.
        int id = Utils.parseInt( params.get( "script.id", "" ), 0 );
        if( id <= 0 ) {
            throw new BGException( "Не указан код глобального скрипта (script.id)" );
        }
        StringWriter text = new StringWriter();
        try {
            PrintWriter out = new PrintWriter( text );
            GlobalScriptExecutor.load( con, id ).execute( setup, con, out );
            out.flush();
        }
        finally {
            // Prints whatever text was captured even when the script throws, and prints nothing
            // when there is no output.
            if( text.getBuffer().length() > 0 ) {
                System.out.println( "Глобальный скрипт " + id + ":\n" + text );
            }
        }
    }
}
