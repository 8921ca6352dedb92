/*
 * Holds a panel's module, contract and object ids and makes all its server calls, using one static
 * server address and user that connect sets and every context shares. getPort creates web-service
 * ports from JAX-WS Service objects cached per address and sets credentials and a module header on
 * each port. XML actions are form-encoded and sent to /executer, and the reply is parsed as XML or
 * returned as raw bytes. getDirectory uses a registered DirectorySource for the element class, or
 * else unmarshals XML texts from DirectoryService.
 */
package ru.seltevo.bgbilling.client.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;
import org.w3c.dom.Document;

import jakarta.jws.WebService;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.MessageContext;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;

/**
 * Контекст панели клиента: модуль, его код, договор; через него панель обращается к серверу -
 * к веб-сервисам и XML-действиям - от имени вошедшего пользователя.
 */
public class ClientContext {

    /** Пространство имён сервисов и портов, под которыми сервер публикует веб-сервисы. */
    public static final String SERVICE_NAMESPACE = "urn:bgbilling";
    /** Заголовок запроса с кодом модуля. */
    public static final String MODULE_ID_HEADER = "BG-Module-Id";

    /**
     * These are set by connect and read on every request and port creation, so connect must run
     * before any server call.
     */
    private static String serverUrl;
    private static String login;
    private static String password;
    /** Описания веб-сервисов сервера по адресу сервиса. */
    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();

    /**
     * Откуда загружается справочник элементов класса: вызов веб-сервиса с контекстом и кодом
     * модуля.
     */
    public interface DirectorySource<T> {

        /**
         * mid is the module id given to getDirectory; a source may ignore it.
         */
        List<T> list( ClientContext context, int mid ) throws Exception;
    }

    /** Источники справочников по классам их элементов. */
    private static final Map<Class<?>, DirectorySource<?>> DIRECTORIES = new ConcurrentHashMap<>();

    static {
        // Address and domain directories are requested from the given module, while tariff plans
        // and groups are always requested from module 0.
        addDirectory( City.class, ( context, mid ) -> context.getWebService( AddressService.class, mid ).cityList() );
        addDirectory( Street.class, ( context, mid ) -> context.getWebService( AddressService.class, mid ).streetList() );
        addDirectory( Area.class, ( context, mid ) -> context.getWebService( AddressService.class, mid ).areaList() );
        addDirectory( Quarter.class, ( context, mid ) -> context.getWebService( AddressService.class, mid ).quarterList() );
        // The root domain returned by domainTree is left out; only its descendants are listed.
        addDirectory( Domain.class, ( context, mid ) -> descendants( context.getWebService( DomainService.class, mid ).domainTree() ) );
        addDirectory( TariffPlan.class, ( context, mid ) -> context.getWebService( TariffService.class, 0 ).tariffPlanList( null ) );
        addDirectory( TariffGroup.class, ( context, mid ) -> context.getWebService( TariffService.class, 0 ).tariffGroupList() );
    }

    /** Контексты создаваемых панелей модулей (push/pop), последний - текущий. */
    private static final Deque<ClientContext> STACK = new ArrayDeque<>();

    private final String module;
    private final int moduleId;
    private final int contractId;
    private final int objectId;
    private final String setupPrefix;
    /** Клиент договора, загруженный при первом обращении. */
    private JSONObject customer;

    /**
     * Context without an object: objectId is 0.
     */
    public ClientContext( String module, int moduleId, int contractId, String setupPrefix ) {
        this( module, moduleId, contractId, 0, setupPrefix );
    }

    /**
     * Контекст объекта objectId договора contractId.
     */
    public ClientContext( String module, int moduleId, int contractId, int objectId, String setupPrefix ) {
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.objectId = objectId;
        this.setupPrefix = setupPrefix;
    }

    /**
     * push and pop are meant to be paired; pop on an empty stack does nothing, because poll
     * returns null.
     */
    public static synchronized void push( ClientContext context ) {
        STACK.push( context );
    }

    public static synchronized void pop() {
        STACK.poll();
    }

    /**
     * Контекст, положенный последним (push), либо null.
     */
    public static synchronized ClientContext current() {
        return STACK.peek();
    }

    /**
     * Запоминает сервер и пользователя и проверяет вход; при отказе возвращает текст ошибки, иначе
     * null.
     */
    public static String connect( String url, String userLogin, String userPassword ) {
        // A trailing slash is removed so that paths such as /executer join with a single slash.
        serverUrl = url.endsWith( "/" ) ? url.substring( 0, url.length() - 1 ) : url;
        login = userLogin;
        password = userPassword;
        // Cached Service objects belong to the previous server and user, so they are dropped.
        SERVICES.clear();
        // описания веб-сервисов (WSDL) сервер тоже отдаёт только вошедшему пользователю
        Authenticator.setDefault( new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Reads the static fields when asked, giving the credentials current at that
                // moment.
                return new PasswordAuthentication( login, password.toCharArray() );
            }
        } );
        // A null request sends no parameters, so this only checks that /executer accepts the user.
        // A 401 or a failure becomes a status="error" document, and its text is returned.
        Document doc = new ClientContext( "admin", 0, 0, "" ).getDocument( null );
        String status = doc.getDocumentElement().getAttribute( "status" );
        // Any status other than "ok", including a missing attribute, returns the root element's
        // text as the error.
        return "ok".equals( status ) ? null : doc.getDocumentElement().getTextContent();
    }

    public String getModule() {
        return module;
    }

    public int getModuleId() {
        return moduleId;
    }

    public int getContractId() {
        return contractId;
    }

    public int getObjectId() {
        return objectId;
    }

    public String getSetupPrefix() {
        return setupPrefix;
    }

    /**
     * Клиент договора (CustomerService.customerParameterGet): загружается с сервера при первом
     * обращении, затем изменяемая копия этого контекста.
     */
    public JSONObject getCustomer() {
        if( customer == null ) {
            try {
                // Loaded once per context from module 0 whatever this context's moduleId; the JSON
                // text returned by the service is parsed into an object.
                customer = new JSONObject( getPort( CustomerService.class, 0 ).customerParameterGet( contractId ) );
            }
            catch( Exception e ) {
                // Any failure is rethrown unchecked, and customer stays null, so the next call
                // tries again.
                throw new IllegalStateException( e.getMessage(), e );
            }
        }
        return customer;
    }

    /**
     * Код клиента договора, 0 - клиента нет.
     */
    public int getCustomerId() {
        // optInt gives 0 when the key is missing.
        return getCustomer().optInt( "customerId" );
    }

    /**
     * Лицевой счёт клиента, текущий у договора, 0 - не выбран.
     */
    public long getCustomerAccount() {
        // optLong gives 0 when the key is missing.
        return getCustomer().optLong( "customerAccount" );
    }

    /**
     * Забывает загруженного клиента: следующее обращение загрузит его заново.
     */
    public void resetCustomer() {
        customer = null;
    }

    /**
     * The overloads without mid use this context's moduleId; getWebService and getPort do the same
     * thing.
     */
    public <T> T getWebService( Class<T> type ) {
        return getPort( type, moduleId );
    }

    public <T> T getWebService( Class<T> type, int mid ) {
        return getPort( type, mid );
    }

    public <T> T getPort( Class<T> type ) {
        return getPort( type, moduleId );
    }

    /**
     * Порт веб-сервиса type модуля mid на сервере.
     */
    public <T> T getPort( Class<T> type, int mid ) {
        String name = serviceName( type );
        // One Service per address, shared by all contexts until the next connect. For a service
        // named X, the WSDL is fetched once from serverUrl/executer/service/X?wsdl.
        Service service = SERVICES.computeIfAbsent( serverUrl + "/executer/service/" + name, address -> {
            try {
                return Service.create( URI.create( address + "?wsdl" ).toURL(), new QName( SERVICE_NAMESPACE, name ) );
            }
            catch( MalformedURLException e ) {
                throw new IllegalArgumentException( e );
            }
        } );
        // The port name is the service name plus "Port", in the same namespace.
        T port = service.getPort( new QName( SERVICE_NAMESPACE, name + "Port" ), type );
        Map<String, Object> context = ((BindingProvider)port).getRequestContext();
        // Basic credentials for the SOAP calls of this port; fetching the WSDL relies on the
        // default Authenticator set in connect.
        context.put( BindingProvider.USERNAME_PROPERTY, login );
        context.put( BindingProvider.PASSWORD_PROPERTY, password );
        Map<String, List<String>> headers = new HashMap<>();
        // The module id goes in a header, so mid 0 sends BG-Module-Id: 0.
        headers.put( MODULE_ID_HEADER, List.of( String.valueOf( mid ) ) );
        context.put( MessageContext.HTTP_REQUEST_HEADERS, headers );
        return port;
    }

    /**
     * Registering a class again replaces its earlier source.
     */
    public static <T> void addDirectory( Class<T> type, DirectorySource<T> source ) {
        DIRECTORIES.put( type, source );
    }

    /**
     * Все потомки домена parent в порядке обхода дерева.
     */
    private static List<Domain> descendants( Domain parent ) {
        List<Domain> result = new ArrayList<>();
        // Depth-first with each child before its own descendants: A with children B (which has
        // child C) and D gives B, C, D.
        for( Domain child : parent.getChildren() ) {
            result.add( child );
            result.addAll( descendants( child ) );
        }
        return result;
    }

    public <T> Directory<T> getDirectory( Class<T> type ) throws BGException {
        return getDirectory( type, moduleId );
    }

    /**
     * Справочник элементов класса type модуля mid, загруженный с сервера.
     *
     * @throws BGException если загрузка не удалась
     */
    @SuppressWarnings( "unchecked" )
    public <T> Directory<T> getDirectory( Class<T> type, int mid ) throws BGException {
        // Classes without a registered source fall through to the JAXB path below.
        DirectorySource<T> source = (DirectorySource<T>)DIRECTORIES.get( type );
        try {
            if( source != null ) {
                return new Directory<>( source.list( this, mid ) );
            }
            // иначе справочник отдаёт DirectoryService: объекты приходят XML-текстами (JAXB)
            Unmarshaller unmarshaller = JAXBContext.newInstance( type ).createUnmarshaller();
            List<T> list = new ArrayList<>();
            for( String xml : getPort( DirectoryService.class, mid ).directoryList( type.getName() ) ) {
                // Unmarshalling with a declared type also works for classes without
                // @XmlRootElement.
                list.add( unmarshaller.unmarshal( new StreamSource( new StringReader( xml ) ), type ).getValue() );
            }
            return new Directory<>( list );
        }
        catch( BGException e ) {
            // A BGException passes through unchanged; any other failure, including JAXB and
            // web-service errors, is wrapped once.
            throw e;
        }
        catch( Exception e ) {
            throw new BGException( e );
        }
    }

    /**
     * Имя, под которым сервер публикует веб-сервис type: name из его @WebService, если задано,
     * иначе простое имя интерфейса.
     */
    public static String serviceName( Class<?> type ) {
        WebService webService = type.getAnnotation( WebService.class );
        // A missing or empty name falls back to the simple name, so an unannotated AddressService
        // gives "AddressService".
        return webService != null && !webService.name().isEmpty() ? webService.name() : type.getSimpleName();
    }

    /**
     * Запрос действия action этого модуля.
     */
    public Request newRequest( String action ) {
        // Attributes: module, action, and mid set to this context's module id.
        return new Request().setModule( module ).setAction( action ).setAttribute( "mid", moduleId );
    }

    /**
     * Выполняет XML-действие; ошибка связи или входа возвращается как ответ
     * &lt;data status="error"&gt;текст&lt;/data&gt;.
     */
    public Document getDocument( Request request ) {
        try {
            HttpURLConnection connection = post( request );
            // A 401 gets its own message, because getInputStream would otherwise throw for it.
            if( connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {
                return errorDocument( "Неверный логин или пароль" );
            }
            try( InputStream in = connection.getInputStream() ) {
                // The reply is parsed as XML whatever its content type, so a non-XML reply ends up
                // in the catch below as a communication error.
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
            }
        }
        catch( Exception e ) {
            // Any failure, including a parse error, becomes an error document instead of an
            // exception.
            return errorDocument( "Ошибка связи с сервером " + serverUrl + ": " + e.getMessage() );
        }
    }

    /**
     * Выполняет XML-действие, которое отвечает не XML, а данными (файлом); ответ с ошибкой
     * (&lt;data status="error"&gt;) показывается пользователю, и тогда возвращается null.
     */
    public byte[] getBytes( Request request ) {
        Document error;
        try {
            HttpURLConnection connection = post( request );
            if( connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {
                error = errorDocument( "Неверный логин или пароль" );
            }
            else {
                byte[] data;
                try( InputStream in = connection.getInputStream() ) {
                    data = in.readAllBytes();
                }
                // At most the first 200 bytes are checked. A reply counts as an error only if it
                // starts with "<?xml" and status="error" appears within those bytes.
                String head = new String( data, 0, Math.min( data.length, 200 ), StandardCharsets.UTF_8 );
                // Anything else is returned as data, including an empty reply, which gives an
                // empty array.
                if( !head.startsWith( "<?xml" ) || !head.contains( "status=\"error\"" ) ) {
                    return data;
                }
                error = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
            }
        }
        catch( Exception e ) {
            error = errorDocument( "Ошибка связи с сервером " + serverUrl + ": " + e.getMessage() );
        }
        // Every failure path reaches this point with an error document; if checkStatus returns
        // normally, the caller gets null.
        ClientUtils.checkStatus( error );
        return null;
    }

    /**
     * Ответ XML-действия как поток (файл, который отдаёт действие); ошибка показывается
     * пользователю, и тогда поток пуст.
     */
    public InputStream getInputStream( Request request ) {
        byte[] data = getBytes( request );
        // A failure gives an empty stream rather than null, so callers see the same thing as for
        // an empty file.
        return new ByteArrayInputStream( data != null ? data : new byte[0] );
    }

    /**
     * Отправляет запрос действия (null - без параметров, только проверка входа).
     */
    private HttpURLConnection post( Request request ) throws IOException {
        // A new connection for each request; every action goes to the one /executer address.
        HttpURLConnection connection = (HttpURLConnection)URI.create( serverUrl + "/executer" ).toURL().openConnection();
        // The Basic header is sent with the first request: login:password in UTF-8,
        // Base64-encoded.
        connection.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder()
            .encodeToString( (login + ":" + password).getBytes( StandardCharsets.UTF_8 ) ) );
        // The header always carries this context's moduleId, even if the request's mid attribute
        // was changed.
        connection.setRequestProperty( MODULE_ID_HEADER, String.valueOf( moduleId ) );
        if( request != null ) {
            StringBuilder body = new StringBuilder();
            for( Map.Entry<String, String> e : request.getAttributes().entrySet() ) {
                // Attributes with null values are left out rather than sent empty.
                if( e.getValue() != null ) {
                    // "&" goes only between pairs, and keys and values are URL-encoded in UTF-8,
                    // so a=1 and b="x y" give a=1&b=x+y.
                    body.append( body.length() > 0 ? "&" : "" ).append( URLEncoder.encode( e.getKey(), StandardCharsets.UTF_8 ) )
                        .append( '=' ).append( URLEncoder.encode( e.getValue(), StandardCharsets.UTF_8 ) );
                }
            }
            // Writing the body turns the request into a POST; with a null request nothing is
            // written and the connection keeps its default GET.
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
            connection.getOutputStream().write( body.toString().getBytes( StandardCharsets.UTF_8 ) );
        }
        return connection;
    }

    private static Document errorDocument( String message ) {
        try {
            // The text is set through DOM after parsing, so the message needs no escaping; a
            // message containing "<" stays literal text.
            String xml = "<data status=\"error\"/>";
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
            doc.getDocumentElement().setTextContent( message );
            return doc;
        }
        catch( IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e ) {
            // Parser failures are rethrown unchecked.
            throw new IllegalStateException( e );
        }
    }
}
