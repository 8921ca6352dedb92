/*
 * Runs the DHCP server through its command-line entry point on free loopback ports, with plain UDP
 * sockets playing both the DHCP client and the upstream DHCP server. ports() picks the ports and
 * passes them in system properties before each test, and stop() issues "stop" and clears them
 * afterwards. run() calls DHCP.main and captures everything it prints. packet() builds minimal
 * BOOTP packets that the sockets send and receive() reads back, while relayRules() feeds packets
 * straight into DHCPRelayProcessor.
 */
package seltevo.billing.server.ext.dhcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DHCP сервер с обработчиком DHCP Relay, запущенный как из bin/dhcp (DHCP.main), на свободных
 * портах loopback; DHCP сервер и клиент - сокеты теста.
 */
public class DHCPTest
{
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    static
    {
        // журнал пишет в System.err, взятый при первом обращении, а не в перехваченный run()
        Logger.getLogger( "" ).getHandlers();
    }

    /**
     * Socket acting as the upstream DHCP server that the relay forwards requests to.
     */
    private DatagramSocket server;
    /**
     * Socket acting as the DHCP client that sends to the relay's DHCP port.
     */
    private DatagramSocket client;
    private int dhcpPort;

    @BeforeEach
    public void ports() throws Exception
    {
        // Port 0 lets the system choose a free port; the 5 s timeouts make a missing packet fail
        // the test instead of blocking it.
        server = new DatagramSocket( 0, LOOPBACK );
        client = new DatagramSocket( 0, LOOPBACK );
        server.setSoTimeout( 5000 );
        client.setSoTimeout( 5000 );
        // Free ports for the DHCP and admin listeners are found by binding temporary UDP and TCP
        // sockets, which are closed before the server starts so the server can take those ports.
        try( DatagramSocket udp = new DatagramSocket( 0, LOOPBACK ); ServerSocket tcp = new ServerSocket( 0, 1, LOOPBACK ) )
        {
            dhcpPort = udp.getLocalPort();
            System.setProperty( "dhcp.port", String.valueOf( dhcpPort ) );
            System.setProperty( "admin.port", String.valueOf( tcp.getLocalPort() ) );
        }
        // The relay's upstream destination is the test's server socket.
        System.setProperty( "relay.server.port", String.valueOf( server.getLocalPort() ) );
    }

    @AfterEach
    public void stop()
    {
        // Stop is issued after every test, whatever it started, and its output is discarded.
        run( "stop" );
        server.close();
        client.close();
        System.clearProperty( "dhcp.port" );
        System.clearProperty( "admin.port" );
        System.clearProperty( "relay.server.port" );
    }

    /** BOOTP пакет с опцией DHCP message type */
    private static byte[] packet( int op, int hops, int xid, int giaddr, int type )
    {
        // 244 bytes hold the fixed 236-byte BOOTP header plus the cookie and four option bytes,
        // and unset fields stay zero. op is at offset 0, hardware type 1 and address length 6 are
        // at 1 and 2, hops at 3, xid at 4 and giaddr at 24. From 236 come the DHCP magic cookie,
        // option 53 (message type) with length 1 and the type value, and the end option 255 at
        // 243.
        ByteBuffer buffer = ByteBuffer.allocate( 244 );
        buffer.put( 0, (byte)op ).put( 1, (byte)1 ).put( 2, (byte)6 ).put( 3, (byte)hops ).putInt( 4, xid ).putInt( 24, giaddr );
        buffer.putInt( 236, 0x63825363 ).put( 240, (byte)53 ).put( 241, (byte)1 ).put( 242, (byte)type ).put( 243, (byte)255 );
        return buffer.array();
    }

    private static ByteBuffer receive( DatagramSocket socket ) throws Exception
    {
        DatagramPacket packet = new DatagramPacket( new byte[1500], 1500 );
        socket.receive( packet );
        // Only the received bytes are wrapped, so offsets and length match the datagram; 1500
        // bytes is the largest datagram read.
        return ByteBuffer.wrap( packet.getData(), 0, packet.getLength() );
    }

    /** DHCP.main с аргументами; возвращает вывод и ошибки */
    private static String run( String... args )
    {
        // Output and errors go into one buffer so their messages keep their order; both streams
        // are restored in finally even when main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buffer, true, StandardCharsets.UTF_8 ) );
        System.setErr( new PrintStream( buffer, true, StandardCharsets.UTF_8 ) );
        try
        {
            DHCP.main( args );
        }
        finally
        {
            System.setOut( out );
            System.setErr( err );
        }
        return buffer.toString( StandardCharsets.UTF_8 );
    }

    @Test
    public void discoverIsRelayedAndOfferComesBack() throws Exception
    {
        run( "start" );

        byte[] discover = packet( 1, 0, 0x1234ABCD, 0, 1 );
        // DISCOVER (type 1) with no giaddr and hops 0, sent to the relay's DHCP port.
        client.send( new DatagramPacket( discover, discover.length, LOOPBACK, dhcpPort ) );

        // The relayed copy must keep the xid, raise hops from 0 to 1 and fill giaddr with the
        // relay's loopback address.
        ByteBuffer relayed = receive( server );
        assertEquals( 0x1234ABCD, relayed.getInt( 4 ) );
        assertEquals( 1, relayed.get( 3 ) );
        byte[] giaddr = new byte[4];
        relayed.get( 24, giaddr );
        assertEquals( LOOPBACK, InetAddress.getByAddress( giaddr ) );

        // сервер отвечает агенту по giaddr
        byte[] offer = packet( 2, 1, 0x1234ABCD, relayed.getInt( 24 ), 2 );
        ByteBuffer.wrap( offer ).put( 16, InetAddress.getByName( "127.0.0.2" ).getAddress() );
        // Sent to giaddr at the DHCP port, as an upstream server answers a relay agent.
        server.send( new DatagramPacket( offer, offer.length, new InetSocketAddress( InetAddress.getByAddress( giaddr ), dhcpPort ) ) );

        ByteBuffer reply = receive( client );
        // The client gets a reply (op 2) with the same xid and message type 2 at offset 242, the
        // type value of option 53.
        assertEquals( 2, reply.get( 0 ) );
        assertEquals( 0x1234ABCD, reply.getInt( 4 ) );
        assertEquals( 2, reply.get( 242 ) );
        assertEquals( "127.0.0.2", InetAddress.getByAddress( new byte[] { reply.get( 16 ), reply.get( 17 ), reply.get( 18 ), reply.get( 19 ) } ).getHostAddress() );
    }

    @Test
    public void statusAndStop() throws Exception
    {
        // Started with the relay command; status then reports relay mode and the upstream server's
        // port.
        run( "relay" );

        String status = run( "status" );
        assertTrue( status.startsWith( "DHCP Relay, сервер 127.0.0.1:" + server.getLocalPort() ), status );

        // The stop command prints exactly one line ending in a newline.
        assertEquals( "DHCP сервер остановлен\n", run( "stop" ) );
        String stopped = run( "status" );
        // After stop nothing answers on the admin port.
        assertTrue( stopped.startsWith( "Сервер не отвечает на порту управления" ), stopped );
        // порт DHCP освобожден
        new DatagramSocket( dhcpPort, LOOPBACK ).close();
    }

    @Test
    public void helpAndUnknownCommand()
    {
        // No arguments prints the usage; an unknown command is named first, followed by a blank
        // line and the usage.
        assertTrue( run().contains( "Usage: [start|relay|stop|help]" ) );
        assertTrue( run( "restart" ).startsWith( "Неизвестная команда: restart\n\nUsage:" ) );
    }

    @Test
    public void relayRules() throws Exception
    {
        // Used directly without sockets: process takes an incoming datagram and returns the
        // datagram to send, or null to drop it.
        DHCPRelayProcessor relay = new DHCPRelayProcessor();
        relay.init( new DHCPSetup(), null );
        InetSocketAddress from = new InetSocketAddress( LOOPBACK, client.getLocalPort() );

        // giaddr первого агента сохраняется, hops растет
        byte[] request = packet( 1, 3, 7, 0x7F000005, 3 );
        // A request arriving with giaddr already set by an earlier agent keeps that giaddr, and
        // hops 3 becomes 4.
        ByteBuffer forwarded = ByteBuffer.wrap( relay.process( new DatagramPacket( request, request.length, from ) ).getData() );
        assertEquals( 0x7F000005, forwarded.getInt( 24 ) );
        assertEquals( 4, forwarded.get( 3 ) );

        // больше 16 агентов, ответ без запроса, короткий пакет - отбрасываются
        byte[] looped = packet( 1, 17, 8, 0, 1 );
        // Hops 17 is over the limit, xid 9 matches no forwarded request, and 100 bytes is shorter
        // than the BOOTP header, so all three are dropped.
        assertNull( relay.process( new DatagramPacket( looped, looped.length, from ) ) );
        byte[] stray = packet( 2, 1, 9, 0x7F000001, 2 );
        assertNull( relay.process( new DatagramPacket( stray, stray.length, from ) ) );
        assertNull( relay.process( new DatagramPacket( new byte[100], 100, from ) ) );

        // ответ на запрос уходит клиенту один раз
        byte[] ack = packet( 2, 4, 7, 0x7F000005, 5 );
        // The ack carries xid 7 of the request forwarded above and comes from port 67, so it is
        // addressed back to where that request came from; the repeat is dropped because that
        // request was already answered.
        assertEquals( from, relay.process( new DatagramPacket( ack, ack.length, LOOPBACK, 67 ) ).getSocketAddress() );
        assertNull( relay.process( new DatagramPacket( ack, ack.length, LOOPBACK, 67 ) ) );
    }
}
