/*
 * Serves one control connection: run reads the whole request, takes the root element name of the
 * parsed XML as the command, and writes doCommand's reply back before the socket closes. Instances
 * are made only through newFactory, which gives every connection thread the same DHCP processor.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import seltevo.billing.server.ext.ExtAdminSocketListener;

/**
 * обслуживает одно соединение порта управления DHCP сервера: &lt;stop/&gt; останавливает
 * сервер, &lt;status/&gt; возвращает состояние обработчика.
 */
public class DHCPAdminSocketThread extends Thread
{
    private final ExtAdminSocketListener adminListener;
    private final Socket socket;
    private final DHCPProcessor processor;

    private DHCPAdminSocketThread( ExtAdminSocketListener adminListener, Socket socket, DHCPProcessor processor )
    {
        super( "DHCPAdminSocketThread" );
        this.adminListener = adminListener;
        this.socket = socket;
        this.processor = processor;
    }

    public static ExtAdminSocketListener.Factory newFactory( DHCPProcessor processor )
    {
        return ( adminListener, socket ) -> new DHCPAdminSocketThread( adminListener, socket, processor );
    }

    @Override
    public void run()
    {
        try( Socket s = socket )
        {
            // readAllBytes returns only once the client shuts its output, so the client must
            // half-close before it waits for the reply.
            String command = new String( s.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            String reply;
            try
            {
                reply = doCommand( DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                   .parse( new InputSource( new StringReader( command ) ) ).getDocumentElement().getNodeName() );
            }
            catch( SAXException e )
            {
                // Only a parse failure gets a reply; any other exception skips the write and is
                // only logged, so the client reads an empty answer.
                reply = "Команда не в формате XML: " + command + "\n";
            }
            s.getOutputStream().write( reply.getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( Exception e )
        {
            adminListener.getLogger().log( Level.SEVERE, "Ошибка выполнения команды управления", e );
        }
    }

    private String doCommand( String name ) throws Exception
    {
        if( "stop".equals( name ) )
        {
            // The UDP listener stops first, then the control port; each call closes a socket and
            // joins another thread, and this connection still writes its reply afterwards.
            processor.getListener().stopListen();
            adminListener.stopListen();
            return "DHCP сервер остановлен\n";
        }
        else if( "status".equals( name ) )
            return processor.getStatus();
        return "Неизвестная команда: " + name + "\n";
    }
}
