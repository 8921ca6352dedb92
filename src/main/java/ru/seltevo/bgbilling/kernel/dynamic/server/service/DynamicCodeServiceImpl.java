/*
 * Web-service side of dynamic code. Listing filters the concrete classes of the current loader.
 * Creation validates the name, checks that no class already has it and saves a template. Every
 * save first compiles the whole set with the new text, so text that fails to compile or lacks the
 * named class is not written. SQL failures are logged and returned as a BGException with the
 * cause's message.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.service;

import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.lang.model.SourceVersion;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicCodeManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService")
public class DynamicCodeServiceImpl extends AbstractService implements DynamicCodeService {

    @Override
    public List<String> dynamicClassList( String ifaceName, String superclassName ) throws BGException {
        try {
            // Fetching the loader first recompiles after any database change; a compile error
            // reaches the caller as a BGException.
            ClassLoader loader = DynamicCodeManager.getClassLoader( getConnection() );
            Class<?> iface = type( loader, ifaceName );
            Class<?> superclass = type( loader, superclassName );
            List<String> result = new ArrayList<>();
            for( String className : new DynamicCodeDao( getConnection() ).sources().keySet() ) {
                Class<?> type = loader.loadClass( className );
                // Interfaces and abstract classes are left out. A blank filter name drops that
                // condition, so two blank names list every concrete dynamic class, in class_name
                // order.
                if( !type.isInterface() && !Modifier.isAbstract( type.getModifiers() )
                    && (iface == null || iface.isAssignableFrom( type )) && (superclass == null || superclass.isAssignableFrom( type )) ) {
                    result.add( className );
                }
            }
            return result;
        }
        catch( SQLException | ClassNotFoundException e ) {
            throw error( e );
        }
    }

    @Override
    public void dynamicClassCreate( String className, String ifaceName, String superclassName ) throws BGException {
        // isName accepts dotted names such as a.b.Foo but rejects keywords and empty parts such as
        // a..b; the check runs on the trimmed name.
        if( className == null || !SourceVersion.isName( className.trim() ) ) {
            throw new BGException( "Недопустимое имя класса: " + className );
        }
        className = className.trim();
        try {
            ClassLoader loader = DynamicCodeManager.getClassLoader( getConnection() );
            try {
                // Parent-first lookup means that names of server or JDK classes, for example
                // java.lang.String, also count as taken.
                loader.loadClass( className );
                throw new BGException( "Класс " + className + " уже есть" );
            }
            catch( ClassNotFoundException e ) {
                // имя свободно
            }
            // The template is saved through dynamicCodeUpdate, so it must compile together with
            // all other sources too.
            dynamicCodeUpdate( className, DynamicCodeManager.template( className, type( loader, ifaceName ), type( loader, superclassName ) ) );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String dynamicCodeGet( String className ) throws BGException {
        try {
            String source = new DynamicCodeDao( getConnection() ).source( className );
            if( source == null ) {
                throw new BGException( "Класс " + className + " не относится к динамическому коду" );
            }
            return source;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void dynamicCodeUpdate( String className, String source ) throws BGException {
        try {
            DynamicCodeDao dao = new DynamicCodeDao( getConnection() );
            Map<String, String> sources = dao.sources();
            // Replaces the stored text for an existing name, or adds a new name, in the map just
            // read from the database.
            sources.put( className, source );
            // сохраняется только текст, который компилируется и даёт класс с этим именем
            try {
                // The loader built here is used only for checking; getClassLoader compiles again
                // on its next call because the stored map has changed.
                DynamicCodeManager.compile( sources ).loadClass( className );
            }
            catch( ClassNotFoundException e ) {
                // For example, text saved under the name Foo that declares only a non-public class
                // Bar compiles but yields no Foo.
                throw new BGException( "Исходный текст не содержит класса " + className );
            }
            dao.update( className, source );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    /**
     * Класс по имени; пустое имя - null.
     */
    private static Class<?> type( ClassLoader loader, String name ) throws BGException {
        if( Utils.isBlankString( name ) ) {
            return null;
        }
        try {
            return loader.loadClass( name.trim() );
        }
        catch( ClassNotFoundException e ) {
            throw new BGException( "Класс не найден: " + name );
        }
    }

    @Override
    protected BGException error( Exception e ) {
        // The full exception goes to the log; the caller sees only its message.
        logError( e );
        return new BGException( "Ошибка: " + e.getMessage() );
    }
}
