package seltevo.billing.server.ext.dhcp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DHCP Relay: пересылает запросы клиентов DHCP серверу из настроек (relay.server.host,
 * relay.server.port), ставя свой адрес в giaddr (relay.giaddr, по умолчанию dhcp.host) и
 * увеличивая hops, а ответы сервера - клиенту, по адресу его запроса с тем же xid.
 */
public class DHCPRelayProcessor extends DHCPProcessor
{
    // поля BOOTP пакета (RFC 2131) и его наименьшая длина
    private static final int OP = 0;
    private static final int HOPS = 3;
    private static final int XID = 4;
    private static final int GIADDR = 24;
    /**
     * The fields are op at byte 0, hops at 3, xid at bytes 4 to 7 and giaddr at bytes 24 to 27.
     * Packets shorter than 236 bytes are dropped.
     */
    private static final int MIN_LENGTH = 236;

    private static final int BOOTREQUEST = 1;
    private static final int BOOTREPLY = 2;

    // RFC 1542: запросы, прошедшие более 16 агентов, отбрасываются
    private static final int MAX_HOPS = 16;

    // адреса клиентов по xid запросов, ожидающих ответа (не более MAX_CLIENTS последних)
    private static final int MAX_CLIENTS = 1024;
    /**
     * Insertion order plus removeEldestEntry drops the oldest pending request once there are more
     * than 1024. The map is synchronized because pool threads share it.
     */
    private final Map<Integer, SocketAddress> clients = Collections.synchronizedMap( new LinkedHashMap<Integer, SocketAddress>()
    {
        @Override
        protected boolean removeEldestEntry( Map.Entry<Integer, SocketAddress> eldest )
        {
            return size() > MAX_CLIENTS;
        }
    } );

    private final AtomicLong requestCount = new AtomicLong();
    private final AtomicLong replyCount = new AtomicLong();

    private InetSocketAddress server;
    private byte[] giaddr;

    @Override
    public void init( DHCPSetup setup, DHCPSocketListener listener ) throws Exception
    {
        super.init( setup, listener );
        // Without relay.server.host, getByName(null) gives the loopback address.
        server = new InetSocketAddress( InetAddress.getByName( setup.get( "relay.server.host", null ) ), setup.getInt( "relay.server.port", 67 ) );
        // This must resolve to an IPv4 address: the giaddr field holds 4 bytes.
        giaddr = InetAddress.getByName( setup.get( "relay.giaddr", setup.get( "dhcp.host", null ) ) ).getAddress();
    }

    @Override
    public DatagramPacket process( DatagramPacket packet )
    {
        if( packet.getLength() < MIN_LENGTH )
            return null;

        // Works on a copy, so the receive buffer is left as is and the forwarded length equals the
        // received length.
        byte[] data = Arrays.copyOfRange( packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength() );
        ByteBuffer buffer = ByteBuffer.wrap( data );
        // Read big-endian, the ByteBuffer default. It is used only as a map key, so byte order
        // just has to be the same for request and reply.
        int xid = buffer.getInt( XID );

        if( data[OP] == BOOTREQUEST )
        {
            // The mask reads hops as unsigned. A request with 16 hops still passes and leaves with
            // 17.
            if( (data[HOPS] & 0xFF) > MAX_HOPS )
                return null;

            data[HOPS]++;
            // giaddr первого агента на пути запроса сохраняется
            if( buffer.getInt( GIADDR ) == 0 )
                buffer.put( GIADDR, giaddr );

            // A repeated xid replaces the earlier client address.
            clients.put( xid, packet.getSocketAddress() );
            requestCount.incrementAndGet();
            return new DatagramPacket( data, data.length, server );
        }
        else if( data[OP] == BOOTREPLY )
        {
            // Removing the entry means only the first reply per xid is forwarded. Later replies
            // with that xid are dropped.
            SocketAddress client = clients.remove( xid );
            if( client == null )
                return null;

            replyCount.incrementAndGet();
            // Sent to the address the request came from, not to a broadcast address.
            return new DatagramPacket( data, data.length, client );
        }
        // Any other op value is dropped.
        return null;
    }

    @Override
    public String getStatus()
    {
        return "DHCP Relay, сервер " + server.getAddress().getHostAddress() + ":" + server.getPort()
               + "; переслано запросов: " + requestCount.get() + ", ответов: " + replyCount.get() + "\n";
    }
}
