/*
 * Loads the global script with a given id: it reads the row, loads the named class through
 * DynamicCodeManager, checks that the class implements GlobalScript, and creates an instance
 * through its public no-argument constructor. A missing row, a class of the wrong type or a failed
 * instantiation becomes a BGException naming the id or the class.
 */
package ru.seltevo.bgbilling.kernel.script.server;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicCodeManager;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptDao;

/**
 * Глобальный скрипт по коду: экземпляр его класса (динамический код или класс сервера), который
 * должен реализовывать GlobalScript.
 */
public class GlobalScriptExecutor {

    private GlobalScriptExecutor() {
    }

    public static GlobalScript load( Connection con, int id ) throws SQLException, BGException {
        GlobalScriptLink link = new GlobalScriptDao( con ).get( id );
        if( link == null ) {
            throw new BGException( "Глобальный скрипт не найден: " + id );
        }
        Class<?> type = DynamicCodeManager.loadClass( con, link.getClassName() );
        // Checked before instantiation so that a wrong class reports this message rather than a
        // ClassCastException at the caller.
        if( !GlobalScript.class.isAssignableFrom( type ) ) {
            throw new BGException( "Класс " + link.getClassName() + " не реализует " + GlobalScript.class.getName() );
        }
        try {
            return (GlobalScript)type.getConstructor().newInstance();
        }
        catch( ReflectiveOperationException e ) {
            throw new BGException( "Не удалось создать экземпляр класса " + link.getClassName() + ": " + e );
        }
    }
}
