package ru.seltevo.bgbilling.kernel.base.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Журнал сервера (java.util.logging): основа классов, пишущих в журнал от своего имени, либо
 * отдельный журнал для указанного класса.
 */
public class BGLogger
{
    private final Logger log;

    /**
     * With no argument the logger is named after the runtime class, so a subclass logs under its
     * own name and not as BGLogger.
     */
    public BGLogger()
    {
        log = Logger.getLogger( getClass().getName() );
    }

    public BGLogger( Class<?> cls )
    {
        log = Logger.getLogger( cls.getName() );
    }

    public Logger getLogger()
    {
        return log;
    }

    public void logError( Throwable e )
    {
        // The message is the throwable's toString; a null throwable is logged with the message
        // "null".
        log.log( Level.SEVERE, String.valueOf( e ), e );
    }

    public void logError( String message, Throwable e )
    {
        log.log( Level.SEVERE, message, e );
    }

    public static void error( String message )
    {
        Logger.getLogger( BGLogger.class.getName() ).severe( message );
    }
}
