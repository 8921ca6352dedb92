package seltevo.billing.server.ext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * основа внешних серверов: настройки, журнал, разбор параметров запуска и передача команд
 * запущенному серверу через его порт управления (admin.port) на loopback.
 */
public abstract class ExtServer
{
    // журнал всех классов пакета seltevo.billing.server.ext
    private static final Logger logger = Logger.getLogger( ExtServer.class.getPackageName() );

    /**
     * создает настройки сервера.
     */
    protected abstract DefaultServerSetup newSetup();

    public Logger getLogger()
    {
        return logger;
    }

    /**
     * stop и status передаются запущенному серверу, help и ? выводят подсказку, прочее отвергается.
     */
    public void parseParams( String[] args )
    {
        // args must hold at least one element. An empty array throws here.
        String command = args[0];
        if( "stop".equals( command ) || "status".equals( command ) )
            sendCommand( command );
        else if( "help".equals( command ) || "?".equals( command ) )
            showHelp();
        else
        {
            System.err.println( "Неизвестная команда: " + command );
            showHelp();
        }
    }

    /**
     * передает команду на порт управления запущенного сервера и выводит его ответ.
     */
    public void sendCommand( String command )
    {
        // Reads a fresh setup for the port. It must be the same admin.port the running server
        // listens on, with 1855 by default.
        int port = newSetup().getInt( "admin.port", 1855 );
        try( Socket socket = new Socket( InetAddress.getLoopbackAddress(), port ) )
        {
            socket.getOutputStream().write( command.getBytes( StandardCharsets.UTF_8 ) );
            // This marks the end of the command. The server reads until end of stream, so without
            // it both sides would wait.
            socket.shutdownOutput();
            // readAllBytes returns once the server closes its side after replying.
            System.out.print( new String( socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        catch( IOException e )
        {
            // Failures are reported on stderr and not thrown, so the caller cannot tell a failed
            // send from a successful one.
            System.err.println( "Сервер не отвечает на порту управления " + port + ": " + e.getMessage() );
        }
    }

    public abstract void showHelp();
}
