/*
 * Runs the billing server on the JDK HttpServer. It has one /executer context for XML actions and
 * one context per class in SERVICES, all behind one BasicAuthenticator that checks the user table
 * and records login to id in userIds. Web-service calls go through ServiceInvoker, which reads the
 * module header, opens a connection, makes a new implementation, records the call and invokes the
 * method. Actions are parsed from a form-encoded body, found by class name and answered with an
 * XML document. The constructor sets everything up; start() must be called before anything is
 * served.
 */
package ru.seltevo.bgbilling.server;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.spi.Invoker;
import jakarta.xml.ws.spi.Provider;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RequestRecorder;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.server.EventScriptExecutor;
import ru.seltevo.bgbilling.kernel.task.server.Scheduler;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Сервер биллинга: веб-сервисы на /executer/service/&lt;Сервис&gt; и XML-действия на /executer
 * (модуль module и действие action дают класс seltevo.billing.server.&lt;module&gt;.action.Action&lt;action&gt;).
 * Каждый запрос проходит HTTP Basic по таблице user.
 */
public class BGServer {

    /** Реализации веб-сервисов, публикуемые сервером. */
    private static final Class<?>[] SERVICES = {
        ru.seltevo.bgbilling.kernel.database.server.service.DatabaseServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.search.server.service.ContractSearchServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.api.server.service.ContractServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.api.server.service.ContractParameterServiceImpl.class,
        ru.seltevo.oss.kernel.directories.address.server.service.AddressServiceImpl.class,
        ru.seltevo.bgbilling.kernel.event.publish.server.service.MQServerServiceImpl.class,
        ru.seltevo.bgbilling.kernel.event.publish.server.service.MQEventServiceImpl.class,
        ru.seltevo.bgbilling.kernel.script.server.service.EventScriptServiceImpl.class,
        ru.seltevo.bgbilling.kernel.script.server.service.GlobalScriptServiceImpl.class,
        ru.seltevo.bgbilling.kernel.dynamic.server.service.DynamicCodeServiceImpl.class,
        ru.seltevo.bgbilling.kernel.task.server.service.SchedulerServiceImpl.class,
        ru.seltevo.bgbilling.kernel.table.server.service.TableServiceImpl.class,
        ru.seltevo.bgbilling.kernel.customer.server.service.CustomerServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.object.server.service.ContractObjectServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.api.server.service.ContractStatusServiceImpl.class,
        ru.seltevo.bgbilling.kernel.module.server.service.ModuleServiceImpl.class,
        ru.seltevo.bgbilling.kernel.base.phone.server.service.RangeMapServiceImpl.class,
        ru.seltevo.bgbilling.kernel.base.phone.server.service.PhoneServiceImpl.class,
        ru.seltevo.bgbilling.modules.phone.server.service.PhoneServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.pattern.server.service.ContractPatternServiceImpl.class,
        ru.seltevo.bgbilling.kernel.admin.web.server.service.BGWebServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.label.server.service.ContractLabelServiceImpl.class,
        ru.seltevo.bgbilling.kernel.tariff.server.service.TariffServiceImpl.class,
        ru.seltevo.oss.kernel.directories.domain.server.service.DomainServiceImpl.class,
        ru.seltevo.bgbilling.kernel.bgsecure.server.service.RoleServiceImpl.class,
        ru.seltevo.bgbilling.kernel.bgsecure.server.service.UserServiceImpl.class,
        ru.seltevo.bgbilling.kernel.admin.license.server.service.LicenseServiceImpl.class,
        ru.seltevo.bgbilling.kernel.directory.api.server.service.DirectoryServiceImpl.class,
        ru.seltevo.bgbilling.kernel.admin.certificate.server.service.CertificateServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.balance.server.service.ChargeServiceImpl.class,
        ru.seltevo.bgbilling.kernel.tariff.option.server.service.TariffOptionServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.script.server.service.ContractScriptServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.autopayment.server.service.ContractAutopaymentServiceImpl.class ,
        ru.seltevo.bgbilling.kernel.contract.api.server.service.ContractTariffServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.balance.server.service.PaymentServiceImpl.class,
        ru.seltevo.bgbilling.modules.voice.server.service.VoiceAccountServiceImpl.class,
        ru.seltevo.bgbilling.kernel.contract.loader.server.service.ContractLoaderServiceImpl.class };

    private final Setup setup;
    private final HttpServer server;
    private final Scheduler scheduler;
    /**
     * Filled by checkCredentials at each successful login and read by the handlers to turn the
     * authenticated name into a user id. An unknown name gives 0. Handlers run on a thread pool,
     * so the map is concurrent. Entries are overwritten but never removed.
     */
    private final Map<String, Integer> userIds = new ConcurrentHashMap<>();
    /**
     * One instance guards every context, so actions and all services share the same login check
     * and the same realm.
     */
    private final BasicAuthenticator authenticator = new BasicAuthenticator( "billing" ) {

        @Override
        public boolean checkCredentials( String login, String password ) {
            // Each check opens its own connection, which the try-with-resources closes.
            try( Connection con = setup.getDBConnection();
                 PreparedStatement ps = con.prepareStatement( "SELECT id FROM user WHERE login=? AND pswd=?" ) ) {
                ps.setString( 1, login );
                ps.setString( 2, password );
                try( ResultSet rs = ps.executeQuery() ) {
                    if( rs.next() ) {
                        // Stored before returning true, so the handler for this same request can
                        // already find the id.
                        userIds.put( login, rs.getInt( 1 ) );
                        return true;
                    }
                }
            }
            catch( SQLException e ) {
                // A database failure is printed and treated as a rejected login.
                e.printStackTrace();
            }
            return false;
        }
    };

    public BGServer( Setup setup ) throws IOException {
        this.setup = setup;
        server = HttpServer.create( new InetSocketAddress( setup.get( "http.host", "127.0.0.1" ), setup.getInt( "http.port", 8080 ) ), 0 );
        // A cached pool means requests run at the same time, each on its own thread.
        server.setExecutor( Executors.newCachedThreadPool() );
        server.createContext( "/executer", this::executeAction ).setAuthenticator( authenticator );
        // publish throws IOException if an endpoint interface can't be loaded, so a bad entry
        // stops the server from being built.
        for( Class<?> impl : SERVICES ) {
            publish( impl );
        }
        // Created here but started only in start(), so the scheduler.enable setting can keep it
        // idle.
        scheduler = new Scheduler( setup );
    }

    /**
     * Запускает HTTP-сервер, обработчики событий и планировщик заданий (если он не выключен ключом
     * scheduler.enable=0).
     */
    public void start() {
        server.start();
        EventScriptExecutor.subscribe( setup );
        // The scheduler runs unless scheduler.enable is set to false.
        if( setup.getBoolean( "scheduler.enable", true ) ) {
            scheduler.start();
        }
    }

    public void stop() {
        // The scheduler stops before the HTTP server. A delay of 0 means stop() does not wait for
        // requests still running.
        scheduler.stop();
        server.stop( 0 );
    }

    public int getPort() {
        // Returns the port actually bound, which matters when http.port is 0 and the system picks
        // one.
        return server.getAddress().getPort();
    }

    /**
     * Публикует реализацию веб-сервиса; на каждый вызов создаётся свой экземпляр.
     */
    private void publish( Class<?> impl ) throws IOException {
        String name;
        try {
            // The service name comes from the class named in @WebService endpointInterface, so
            // each class in SERVICES needs that annotation with the attribute set.
            name = ClientContext.serviceName( Class.forName( impl.getAnnotation( WebService.class ).endpointInterface() ) );
        }
        catch( ClassNotFoundException e ) {
            throw new IOException( e );
        }
        // A null binding id gives the default binding. The invoker replaces the runtime's own
        // creation of service objects.
        Endpoint endpoint = Provider.provider().createEndpoint( null, impl, new ServiceInvoker( impl ) );
        // The WSDL service and port take their names from the service name in the client's
        // namespace, for example PhoneService and PhoneServicePort.
        endpoint.setProperties( Map.of( Endpoint.WSDL_SERVICE, new QName( ClientContext.SERVICE_NAMESPACE, name ),
                                        Endpoint.WSDL_PORT, new QName( ClientContext.SERVICE_NAMESPACE, name + "Port" ) ) );
        // HttpServer routes by longest matching path prefix, so calls to /executer/service/<name>
        // reach this endpoint and never executeAction.
        HttpContext context = server.createContext( "/executer/service/" + name );
        context.setAuthenticator( authenticator );
        endpoint.publish( context );
    }

    /**
     * Вызывает метод сервиса на новом экземпляре реализации с пользователем, модулем и
     * соединением с БД этого запроса.
     */
    private class ServiceInvoker extends Invoker {

        private final Class<?> impl;
        /**
         * Injected by the runtime before invoke. One invoker serves all calls to one published
         * class, and this context gives each call its own request data.
         */
        private WebServiceContext context;

        ServiceInvoker( Class<?> impl ) {
            this.impl = impl;
        }

        @Override
        public void inject( WebServiceContext context ) {
            this.context = context;
        }

        @Override
        public Object invoke( Method method, Object... args ) throws IllegalAccessException, InvocationTargetException {
            // Stays 0 when the module header is missing.
            int moduleId = 0;
            Object headers = context.getMessageContext().get( MessageContext.HTTP_REQUEST_HEADERS );
            if( headers instanceof Map ) {
                for( Map.Entry<?, ?> e : ((Map<?, ?>)headers).entrySet() ) {
                    // Header names are compared without case, as HTTP requires. The first value of
                    // the header is parsed as an int.
                    if( ClientContext.MODULE_ID_HEADER.equalsIgnoreCase( String.valueOf( e.getKey() ) ) ) {
                        moduleId = Integer.parseInt( ((List<?>)e.getValue()).get( 0 ).toString() );
                    }
                }
            }
            // One connection per call, closed after the method returns, so a service object must
            // not keep it.
            try( Connection con = setup.getDBConnection() ) {
                // A new implementation for each call, so instance fields never carry over between
                // requests.
                AbstractService service = (AbstractService)impl.getConstructor().newInstance();
                service.init( userIds.getOrDefault( ((HttpPrincipal)context.getUserPrincipal()).getUsername(), 0 ), moduleId, con );
                // The regex strips everything up to the last dot, so
                // ru...common.service.PhoneService is recorded as PhoneService.
                RequestRecorder.recordService( con, userIds.getOrDefault( ((HttpPrincipal)context.getUserPrincipal()).getUsername(), 0 ), moduleId, impl.getAnnotation( WebService.class ).endpointInterface().replaceAll( ".*\\.", "" ), method.getName() );
                return method.invoke( service, args );
            }
            catch( SQLException | ReflectiveOperationException e ) {
                // An InvocationTargetException means the service method itself threw, so its cause
                // is what the client should see.
                if( e instanceof InvocationTargetException ) {
                    Throwable cause = e.getCause();
                    // сервисы объявляют BGException: его наследник (BGMessageException) уходит клиенту
                    // как BGException с тем же текстом, а не как неизвестная ошибка
                    throw cause instanceof BGException && cause.getClass() != BGException.class
                        ? new InvocationTargetException( new BGException( cause.getMessage() ) ) : (InvocationTargetException)e;
                }
                // Database and reflection failures outside the method are wrapped as a BGException
                // cause, so the client still gets a BGException.
                throw new InvocationTargetException( new BGException( e ) );
            }
        }
    }

    /**
     * POST /executer: выполняет XML-действие и отвечает &lt;data status="ok"&gt;...&lt;/data&gt;
     * либо &lt;data status="error"&gt;текст&lt;/data&gt;; GET только проверяет вход.
     */
    private void executeAction( HttpExchange exchange ) throws IOException {
        Request request = new Request();
        // The whole body is read as UTF-8 and split as form encoding. A GET normally has an empty
        // body and adds no attributes.
        String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
        for( String pair : body.split( "&" ) ) {
            int eq = pair.indexOf( '=' );
            // eq > 0 skips pieces with no '=' and pieces with an empty name. An empty value is
            // still kept.
            if( eq > 0 ) {
                request.setAttribute( URLDecoder.decode( pair.substring( 0, eq ), StandardCharsets.UTF_8 ),
                                      URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
            }
        }
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch( Exception e ) {
            throw new IOException( e );
        }
        // The root starts as ok and is switched to error only in the catch below.
        Element root = doc.createElement( "data" );
        root.setAttribute( "status", "ok" );
        doc.appendChild( root );

        String module = request.getAttribute( "module" );
        // A GET, or a POST without module, skips the action and gets the empty ok document, which
        // serves as a login check.
        if( "POST".equals( exchange.getRequestMethod() ) && module != null ) {
            // For example, module "admin" and action "Foo" give
            // seltevo.billing.server.admin.action.ActionFoo. A missing action gives the suffix
            // "null".
            String className = "seltevo.billing.server." + module + ".action.Action" + request.getAttribute( "action" );
            try( Connection con = setup.getDBConnection() ) {
                // A class that is not an ActionBase fails asSubclass with ClassCastException, and
                // that is reported below as an unknown action.
                ActionBase action = Class.forName( className ).asSubclass( ActionBase.class ).getConstructor().newInstance();
                RequestRecorder.recordAction( con, userIds.getOrDefault( exchange.getPrincipal().getUsername(), 0 ), request );
                // This callback lets an action write raw output: it sends headers with length 0
                // (chunked) and returns the body stream.
                action.init( request, () -> {
                    exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
                    exchange.sendResponseHeaders( 200, 0 );
                    return exchange.getResponseBody();
                }, con, setup, doc );
                action.doAction();
                // For binary output the action has already written the body through the callback,
                // so the exchange is closed and no XML is sent.
                if( "binary".equals( request.getAttribute( "contentType" ) ) ) {
                    exchange.close();
                    return;
                }
            }
            catch( Exception e ) {
                // BGException is the normal way to report an error and is not printed. Other
                // exceptions get a stack trace as well.
                if( !(e instanceof BGException) ) {
                    e.printStackTrace();
                }
                // Removes anything the action added before it failed, so an error document holds
                // only the message text.
                while( root.getFirstChild() != null ) {
                    root.removeChild( root.getFirstChild() );
                }
                root.setAttribute( "status", "error" );
                // A missing or wrong action class gives "unknown action". Otherwise the message is
                // used, or toString() when the message is null.
                root.setTextContent( e instanceof ClassNotFoundException || e instanceof ClassCastException
                                     ? "Неизвестное действие: " + module + "/" + request.getAttribute( "action" )
                                     : e.getMessage() != null ? e.getMessage() : e.toString() );
            }
        }

        exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
        // A length of 0 means chunked output, since the size of the XML is not known in advance.
        exchange.sendResponseHeaders( 200, 0 );
        try( OutputStream out = exchange.getResponseBody() ) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Matches the charset in Content-Type, so clients decode Cyrillic text correctly.
            transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
            transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
        }
        catch( Exception e ) {
            throw new IOException( e );
        }
    }

    public static void main( String[] args ) throws Exception {
        // Reads the settings, builds the server and starts it. The JDK server's threads keep the
        // process alive after main returns.
        BGServer server = new BGServer( Setup.getSetup() );
        server.start();
        System.out.println( "BGServer started on port " + server.getPort() );
    }
}
