/*
 * Returns a directory as a list of XML strings, one string per item. The requested type is a full
 * class name that is looked up in LOADERS. The matching loader reads the items over the service
 * connection, and marshal turns each item into an <item> element. It does this through a JAXB
 * context cached per class in the static CONTEXTS map, which all calls share. Database and JAXB
 * failures are logged and rethrown as a BGException carrying the type and the cause's message.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.service;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import jakarta.jws.WebService;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.server.bean.DomainDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService")
public class DirectoryServiceImpl extends AbstractService implements DirectoryService {

    /** Чтение справочника из БД для модуля. */
    private interface Loader {
        /**
         * The module id is passed through to each loader, but the two loaders registered in
         * LOADERS ignore it.
         */
        List<?> load( Connection con, int moduleId ) throws SQLException;
    }

    /** Справочники по полному имени класса объекта. */
    private static final Map<String, Loader> LOADERS = Map.of(
        UserInfo.class.getName(), ( con, mid ) -> new UserDao( con ).userInfoList(),
        Domain.class.getName(), ( con, mid ) -> new DomainDao( con ).list() );

    /**
     * Keyed by the item's runtime class and shared by every request, so it is a concurrent map.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    @Override
    public List<String> directoryList( String type ) throws BGException {
        // The key must match exactly, for example the full name of Domain; any other value ends in
        // the exception below.
        Loader loader = LOADERS.get( type );
        if( loader == null ) {
            throw new BGException( "Неизвестный справочник: " + type );
        }
        try {
            List<String> result = new ArrayList<>();
            for( Object item : loader.load( getConnection(), moduleId ) ) {
                result.add( marshal( item ) );
            }
            return result;
        }
        catch( SQLException | JAXBException e ) {
            logError( e );
            // Only the message text goes into the new exception, so the stack trace survives only
            // through logError.
            throw new BGException( "Ошибка справочника " + type + ": " + e.getMessage() );
        }
    }

    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static String marshal( Object item ) throws JAXBException {
        JAXBContext context = CONTEXTS.get( item.getClass() );
        if( context == null ) {
            context = JAXBContext.newInstance( item.getClass() );
            CONTEXTS.put( item.getClass(), context );
        }
        StringWriter writer = new StringWriter();
        // Wrapping the item in a JAXBElement named item lets classes without a root-element
        // annotation be marshalled. A new Marshaller is made per call because, unlike the context,
        // a marshaller is not meant to be shared between threads.
        context.createMarshaller()
            .marshal( new JAXBElement( new QName( "item" ), item.getClass(), item ), writer );
        return writer.toString();
    }
}
