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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.MessageContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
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

    private static String serverUrl;
    private static String login;
    private static String password;
    /** Описания веб-сервисов сервера по адресу сервиса. */
    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();

    private final String module;
    private final int moduleId;
    private final int contractId;
    private final String setupPrefix;

    public ClientContext( String module, int moduleId, int contractId, String setupPrefix ) {
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.setupPrefix = setupPrefix;
    }

    /**
     * Запоминает сервер и пользователя и проверяет вход; при отказе возвращает текст ошибки, иначе
     * null.
     */
    public static String connect( String url, String userLogin, String userPassword ) {
        serverUrl = url.endsWith( "/" ) ? url.substring( 0, url.length() - 1 ) : url;
        login = userLogin;
        password = userPassword;
        SERVICES.clear();
        // описания веб-сервисов (WSDL) сервер тоже отдаёт только вошедшему пользователю
        Authenticator.setDefault( new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication( login, password.toCharArray() );
            }
        } );
        Document doc = new ClientContext( "admin", 0, 0, "" ).getDocument( null );
        String status = doc.getDocumentElement().getAttribute( "status" );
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

    public String getSetupPrefix() {
        return setupPrefix;
    }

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
        Service service = SERVICES.computeIfAbsent( serverUrl + "/executer/service/" + type.getSimpleName(), address -> {
            try {
                return Service.create( URI.create( address + "?wsdl" ).toURL(), new QName( SERVICE_NAMESPACE, type.getSimpleName() ) );
            }
            catch( MalformedURLException e ) {
                throw new IllegalArgumentException( e );
            }
        } );
        T port = service.getPort( new QName( SERVICE_NAMESPACE, type.getSimpleName() + "Port" ), type );
        Map<String, Object> context = ((BindingProvider)port).getRequestContext();
        context.put( BindingProvider.USERNAME_PROPERTY, login );
        context.put( BindingProvider.PASSWORD_PROPERTY, password );
        Map<String, List<String>> headers = new HashMap<>();
        headers.put( MODULE_ID_HEADER, List.of( String.valueOf( mid ) ) );
        context.put( MessageContext.HTTP_REQUEST_HEADERS, headers );
        return port;
    }

    /**
     * Справочник объектов типа type модуля этого контекста.
     */
    public <T> Directory<T> getDirectory( Class<T> type ) throws BGException {
        return getDirectory( type, moduleId );
    }

    /**
     * Справочник объектов типа type модуля mid: объекты приходят XML-текстами (JAXB).
     */
    public <T> Directory<T> getDirectory( Class<T> type, int mid ) throws BGException {
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance( type ).createUnmarshaller();
            List<T> list = new ArrayList<>();
            for( String xml : getPort( DirectoryService.class, mid ).directoryList( type.getName() ) ) {
                list.add( unmarshaller.unmarshal( new StreamSource( new StringReader( xml ) ), type ).getValue() );
            }
            return new Directory<>( list );
        }
        catch( JAXBException e ) {
            throw new BGException( e );
        }
    }

    /**
     * Запрос действия action этого модуля.
     */
    public Request newRequest( String action ) {
        return new Request().setModule( module ).setAction( action ).setAttribute( "mid", moduleId );
    }

    /**
     * Выполняет XML-действие; ошибка связи или входа возвращается как ответ
     * &lt;data status="error"&gt;текст&lt;/data&gt;.
     */
    public Document getDocument( Request request ) {
        try {
            HttpURLConnection connection = (HttpURLConnection)URI.create( serverUrl + "/executer" ).toURL().openConnection();
            connection.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder()
                .encodeToString( (login + ":" + password).getBytes( StandardCharsets.UTF_8 ) ) );
            connection.setRequestProperty( MODULE_ID_HEADER, String.valueOf( moduleId ) );
            if( request != null ) {
                StringBuilder body = new StringBuilder();
                for( Map.Entry<String, String> e : request.getAttributes().entrySet() ) {
                    if( e.getValue() != null ) {
                        body.append( body.length() > 0 ? "&" : "" ).append( URLEncoder.encode( e.getKey(), StandardCharsets.UTF_8 ) )
                            .append( '=' ).append( URLEncoder.encode( e.getValue(), StandardCharsets.UTF_8 ) );
                    }
                }
                connection.setDoOutput( true );
                connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
                connection.getOutputStream().write( body.toString().getBytes( StandardCharsets.UTF_8 ) );
            }
            if( connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED ) {
                return errorDocument( "Неверный логин или пароль" );
            }
            try( InputStream in = connection.getInputStream() ) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
            }
        }
        catch( Exception e ) {
            return errorDocument( "Ошибка связи с сервером " + serverUrl + ": " + e.getMessage() );
        }
    }

    private static Document errorDocument( String message ) {
        try {
            String xml = "<data status=\"error\"/>";
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
            doc.getDocumentElement().setTextContent( message );
            return doc;
        }
        catch( IOException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
    }
}
