package seltevo.billing.server.ext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * принимает соединения на порту управления (loopback) и отдает каждое потоку из фабрики,
 * который читает XML команду и отвечает на нее.
 */
public class ExtAdminSocketListener extends Thread
{
    /**
     * создает поток, обслуживающий одно соединение.
     */
    public interface Factory
    {
        Thread newThread( ExtAdminSocketListener listener, Socket socket );
    }

    private final Logger logger;
    private final ServerSocket serverSocket;
    private final Factory factory;

    /**
     * @param setup настройки сервера (порт управления передается отдельно)
     */
    public ExtAdminSocketListener( Logger logger, int port, DefaultServerSetup setup, Factory factory )
    {
        super( "ExtAdminSocketListener" );
        this.logger = logger;
        this.factory = factory;
        try
        {
            // Bound to loopback only, so only local processes can connect. The backlog is 50
            // pending connections.
            serverSocket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
        }
        catch( IOException e )
        {
            // Thrown unchecked so callers of the constructor need no throws clause.
            throw new UncheckedIOException( "Не удалось открыть порт управления " + port, e );
        }
    }

    @Override
    public void run()
    {
        // The loop ends only when stopListen closes the socket. accept then throws, and the
        // isClosed check keeps that from being logged as an error.
        while( !serverSocket.isClosed() )
        {
            try
            {
                // Each connection gets its own thread. That thread owns the socket and must close
                // it.
                factory.newThread( this, serverSocket.accept() ).start();
            }
            catch( IOException e )
            {
                if( !serverSocket.isClosed() )
                    logger.log( Level.SEVERE, "Ошибка на порту управления", e );
            }
        }
    }

    /**
     * закрывает порт управления и ждет завершения потока (порт освобождается вместе с ним).
     */
    public void stopListen() throws IOException, InterruptedException
    {
        // Closing first unblocks accept. Only after that can join return.
        serverSocket.close();
        join();
    }

    public Logger getLogger()
    {
        return logger;
    }
}
