/*
 * Receives DHCP datagrams on one UDP socket in its own thread and hands each to a fixed pool,
 * where the processor builds an optional reply sent from the same socket. The processor is created
 * and initialised with this listener during construction, and stopListen ends the receive loop.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.seltevo.common.Utils;

/**
 * принимает DHCP пакеты на UDP порту и отдает их обработчику в пуле потоков; ответ обработчика
 * отправляется с того же порта.
 */
public class DHCPSocketListener extends Thread
{
    private static final Logger logger = Logger.getLogger( DHCPSocketListener.class.getName() );

    // наибольший размер принимаемого пакета
    private static final int MAX_PACKET_SIZE = 1500;

    private final DatagramSocket socket;
    private final DHCPProcessor processor;
    private final ExecutorService pool;

    /**
     * @param host адрес, на котором слушать; пустой - все адреса
     * @param broadcast разрешить отправку широковещательных пакетов
     */
    public DHCPSocketListener( DHCPSetup setup, int port, String host, int threadCount, boolean broadcast,
                               Class<? extends DHCPProcessor> processorClass )
    {
        super( "DHCPSocketListener" );
        try
        {
            // A blank host binds to the wildcard address; any failure here, including the
            // processor's init, is rethrown as IllegalStateException.
            socket = Utils.isBlankString( host ) ? new DatagramSocket( port ) : new DatagramSocket( port, InetAddress.getByName( host ) );
            socket.setBroadcast( broadcast );
            processor = processorClass.getConstructor().newInstance();
            processor.init( setup, this );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "Не удалось запустить DHCP сервер на порту " + port, e );
        }
        // threadCount must be positive, otherwise newFixedThreadPool throws
        // IllegalArgumentException outside the wrapping above.
        pool = Executors.newFixedThreadPool( threadCount );
    }

    @Override
    public void run()
    {
        logger.info( "DHCP сервер принимает пакеты на " + socket.getLocalSocketAddress() );
        while( !socket.isClosed() )
        {
            // Each datagram gets a fresh buffer because a pool thread may still be reading the
            // previous packet while the next one is received; longer datagrams are cut to 1500
            // bytes.
            DatagramPacket packet = new DatagramPacket( new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE );
            try
            {
                socket.receive( packet );
                pool.execute( () -> process( packet ) );
            }
            catch( IOException e )
            {
                // Closing the socket in stopListen makes receive throw; that case is expected and
                // is not logged.
                if( !socket.isClosed() )
                    logger.log( Level.SEVERE, "Ошибка приема пакета", e );
            }
        }
        // shutdown accepts no new tasks but lets the tasks already queued run.
        pool.shutdown();
        logger.info( "DHCP сервер остановлен" );
    }

    private void process( DatagramPacket packet )
    {
        try
        {
            DatagramPacket reply = processor.process( packet );
            if( reply != null )
                socket.send( reply );
        }
        catch( Exception e )
        {
            // Failures are caught per packet, so a pool thread survives one bad packet.
            logger.log( Level.SEVERE, "Ошибка обработки пакета от " + packet.getSocketAddress(), e );
        }
    }

    /**
     * закрывает порт и ждет завершения потока приема (порт освобождается вместе с ним).
     */
    public void stopListen() throws InterruptedException
    {
        // Must be called from another thread, since a join on the listener's own thread would wait
        // forever.
        socket.close();
        join();
    }

    public DHCPProcessor getProcessor()
    {
        return processor;
    }
}
