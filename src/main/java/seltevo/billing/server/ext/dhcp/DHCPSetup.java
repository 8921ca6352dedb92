package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

import seltevo.billing.server.ext.ExtServer;

/**
 * настройки DHCP сервера из data/dhcp.properties (путь меняет системное свойство
 * "dhcp.setup.file"); системные свойства с теми же ключами их перекрывают.
 */
public class DHCPSetup extends DefaultServerSetup
{
    public DHCPSetup()
    {
        // The system property is read once, at construction.
        super( System.getProperty( "dhcp.setup.file", "data/dhcp.properties" ) );
    }

    /**
     * уровень журнала (log.level) и его файл (log.file); без файла журнал выводится на консоль.
     */
    public void initLogging()
    {
        Logger logger = Logger.getLogger( ExtServer.class.getPackageName() );
        // Level.parse accepts a level name or a number and throws on anything else.
        logger.setLevel( Level.parse( get( "log.level", "INFO" ) ) );

        String file = get( "log.file", null );
        if( Utils.notBlankString( file ) )
        {
            try
            {
                // Append mode, so restarts add to the same file.
                FileHandler handler = new FileHandler( file, true );
                handler.setFormatter( new SimpleFormatter() );
                logger.addHandler( handler );
                // Output stops going to the console once a file is set. The package logger also
                // covers the loggers of classes under it.
                logger.setUseParentHandlers( false );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( "Не удалось открыть журнал " + file, e );
            }
        }
    }
}
