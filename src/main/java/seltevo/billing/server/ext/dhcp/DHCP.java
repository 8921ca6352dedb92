/*
 * Starts a DHCP server or a DHCP relay from the command line, and turns console words into XML
 * commands for a running server. Both start paths load the setup and its logging and pick a
 * DHCPProcessor subclass. They then read the port, host, admin port and thread count (defaults 67,
 * none, 1855 and 10) and build the DHCP socket listener. Next they start an admin listener bound
 * to that listener's processor, and only then start the DHCP listener.
 */
package seltevo.billing.server.ext.dhcp;

import seltevo.billing.server.ext.ExtAdminSocketListener;
import seltevo.billing.server.ext.ExtServer;

/**
 * обеспечивает запуск и остановку DHCP сервера.
 */
public class DHCP extends ExtServer
{
    /**
     * создает настройки DHCP сервера.
     */
    @Override
    protected DHCPSetup newSetup()
    {
        return new DHCPSetup();
    }

    /**
     * запускает DHCP сервер.
     * @throws ClassNotFoundException
     */
    public void start() throws ClassNotFoundException
    {
        DHCPSetup setup = newSetup();
        setup.initLogging();

        // There is no default for this key, so the setup must name a class. asSubclass throws
        // ClassCastException if that class is not a DHCPProcessor subtype, and either failure ends
        // start before any socket is opened.
        String className = setup.get( "processor.class", null );

        Class<? extends DHCPProcessor> clazz = Class.forName( className ).asSubclass( DHCPProcessor.class );

        int port = setup.getInt( "dhcp.port", 67 );
        String host = setup.get( "dhcp.host", null );
        int adminPort = setup.getInt( "admin.port", 1855 );
        int threadCount = setup.getInt( "dhcp.thread.count", 10 );

        DHCPSocketListener socketListener = new DHCPSocketListener( setup, port, host, threadCount, true, clazz );

        // The admin listener is built after the socket listener because it takes the processor
        // instance from it, so admin commands act on the same processor that serves DHCP traffic.
        new ExtAdminSocketListener( getLogger(), adminPort, setup, DHCPAdminSocketThread.newFactory( socketListener.getProcessor() ) ).start();

        socketListener.start();
    }

    /**
     * запускает DHCP Relay сервер.
     * @throws ClassNotFoundException
     */
    public void startRelayProcessor() throws ClassNotFoundException
    {
        DHCPSetup setup = newSetup();
        setup.initLogging();

        String className = "seltevo.billing.server.ext.dhcp.DHCPRelayProcessor";

        Class<? extends DHCPProcessor> clazz = Class.forName( className ).asSubclass( DHCPProcessor.class );

        int port = setup.getInt( "dhcp.port", 67 );
        String host = setup.get( "dhcp.host", null );
        int adminPort = setup.getInt( "admin.port", 1855 );
        int threadCount = setup.getInt( "dhcp.thread.count", 10 );

        DHCPSocketListener socketListener = new DHCPSocketListener( setup, port, host, threadCount, true, clazz );

        new ExtAdminSocketListener( getLogger(), adminPort, setup, DHCPAdminSocketThread.newFactory( socketListener.getProcessor() ) ).start();

        socketListener.start();
    }

    /**
     * Any first argument other than "start" and "relay" goes to parseParams; with no arguments only the help
     * is shown. Errors are only printed.
     */
    public static void main( String[] args )
    {
        try
        {
            // показываем подсказку если запуск без параметров, если параметр
            if( ( args != null ) && ( args.length > 0 ) )
            {
                // start - стартуем сервер
                // relay - стартуем DHCP Relay сервер
                // stop - посылаем команду серверу о завершении работы
                if( args[0].equals( "start" ) )
                    new DHCP().start();
                else if( args[0].equals( "relay" ) )
                    new DHCP().startRelayProcessor();
                else
                    new DHCP().parseParams( args );
            }
            else
                new DHCP().showHelp();
        }
        catch( Exception e )
        {
            // Anything thrown by start, the relay start or parameter parsing is only printed here,
            // so main returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommand( String args )
    {
        // Only the exact words stop and status, after trimming, become XML documents; any other
        // text, including its surrounding spaces, goes to the base class unchanged.
        if( "stop".equals( args.trim() ) )
            args = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stop/>";
        else if( "status".equals( args.trim() ) )
            args = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><status/>";

        super.sendCommand( args );
    }

    @Override
    public void showHelp()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "\nUsage: [start|relay|stop|help]" );
        sb.append( "\nParametrs:" );
        sb.append( "\n\t help|?    - show this help" );
        sb.append( "\n\t start     - starting DHCP server" );
        sb.append( "\n\t relay     - starting DHCP Relay server" );
        sb.append( "\n\t stop      - stopping DHCP server" );

        System.out.println( sb.toString() );
    }

    /**
     * Loads the named class and rejects it with ClassCastException unless it is a subtype of
     * clazz, then calls its public no-argument constructor; lookup, access and constructor
     * failures propagate to the caller.
     */
    public static <N> N newInstance( Class<N> clazz, String name ) throws Exception
    {
        Class<? extends N> implClass = Class.forName( name ).asSubclass( clazz );
        return implClass.getConstructor().newInstance();
    }
}
