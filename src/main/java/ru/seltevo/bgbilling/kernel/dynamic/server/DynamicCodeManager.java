/*
 * Compiles every dynamic-code source from the database together in memory with the system Java
 * compiler. The classes are served through a new class loader whose parent is this class's own
 * loader. getClassLoader keeps the last loader, and the source map it was built from, in static
 * fields, and rebuilds only when the map read from the database differs. template writes a stub
 * class from the abstract methods of an interface and a superclass.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;

/**
 * Динамический код: классы, исходные тексты которых хранятся в БД (dynamic_code) и компилируются
 * сервером. Тексты компилируются все вместе (классы могут ссылаться друг на друга); загрузчик
 * классов строится заново, когда тексты в БД изменились.
 */
public class DynamicCodeManager {

    /**
     * The sources the current loader was built from. Starting empty matches the starting loader,
     * which is the parent that compile returns for an empty map.
     */
    private static Map<String, String> loadedSources = Map.of();
    private static ClassLoader loader = DynamicCodeManager.class.getClassLoader();

    private DynamicCodeManager() {
    }

    /**
     * Загрузчик классов динамического кода; классы сервера он получает от загрузчика сервера.
     */
    public static synchronized ClassLoader getClassLoader( Connection con ) throws SQLException, BGException {
        Map<String, String> sources = new DynamicCodeDao( con ).sources();
        if( !sources.equals( loadedSources ) ) {
            loader = compile( sources );
            loadedSources = sources;
        }
        return loader;
    }

    /**
     * Класс динамического кода, а если такого нет - класс сервера.
     */
    public static Class<?> loadClass( Connection con, String className ) throws SQLException, BGException {
        try {
            return getClassLoader( con ).loadClass( className );
        }
        catch( ClassNotFoundException e ) {
            throw new BGException( "Класс не найден: " + className );
        }
    }

    /**
     * Компилирует исходные тексты (имя класса - текст) в новый загрузчик классов; ошибки
     * компиляции - в тексте исключения.
     */
    public static ClassLoader compile( Map<String, String> sources ) throws BGException {
        ClassLoader parent = DynamicCodeManager.class.getClassLoader();
        if( sources.isEmpty() ) {
            return parent;
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if( compiler == null ) {
            throw new BGException( "Сервер запущен без компилятора Java (нужен JDK)" );
        }
        List<JavaFileObject> units = new ArrayList<>();
        for( Map.Entry<String, String> source : sources.entrySet() ) {
            units.add( new SimpleJavaFileObject( URI.create( "string:///" + source.getKey().replace( '.', '/' ) + JavaFileObject.Kind.SOURCE.extension ),
                                                 JavaFileObject.Kind.SOURCE ) {

                @Override
                public CharSequence getCharContent( boolean ignoreEncodingErrors ) {
                    return source.getValue();
                }
            } );
        }
        // One entry per binary class name that javac writes, so nested classes such as a.b.Foo$Bar
        // get their own bytes.
        Map<String, ByteArrayOutputStream> classes = new HashMap<>();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaFileManager fileManager = new ForwardingJavaFileManager<>( compiler.getStandardFileManager( diagnostics, null, StandardCharsets.UTF_8 ) ) {

            @Override
            public JavaFileObject getJavaFileForOutput( Location location, String className, JavaFileObject.Kind kind, FileObject sibling ) {
                // Nothing is written to disk; each class file's bytes go into the classes map when
                // javac opens its output stream.
                return new SimpleJavaFileObject( URI.create( "bytes:///" + className.replace( '.', '/' ) + kind.extension ), kind ) {

                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        classes.put( className, out );
                        return out;
                    }
                };
            }
        };
        // -proc:none turns off annotation processing; call returns false when any error occurred.
        if( !compiler.getTask( null, fileManager, diagnostics, List.of( "-classpath", classpath(), "-proc:none" ), null, units ).call() ) {
            StringBuilder message = new StringBuilder( "Ошибка компиляции:" );
            for( Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics() ) {
                if( diagnostic.getKind() == Diagnostic.Kind.ERROR ) {
                    // substring(1) drops the leading slash of the URI path, giving lines such as
                    // a/b/Foo.java:12: message. Warnings are left out.
                    String file = diagnostic.getSource() == null ? "" : diagnostic.getSource().getName().substring( 1 );
                    message.append( "\n" ).append( file ).append( ":" ).append( diagnostic.getLineNumber() ).append( ": " )
                        .append( diagnostic.getMessage( null ) );
                }
            }
            throw new BGException( message.toString() );
        }
        return new ClassLoader( parent ) {

            @Override
            protected Class<?> findClass( String name ) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get( name );
                if( bytes == null ) {
                    throw new ClassNotFoundException( name );
                }
                return defineClass( name, bytes.toByteArray(), 0, bytes.size() );
            }
        };
    }

    /**
     * Заготовка класса className: пустые методы интерфейса iface и абстрактные методы класса
     * superclass (null - без интерфейса или без родителя).
     */
    public static String template( String className, Class<?> iface, Class<?> superclass ) {
        int dot = className.lastIndexOf( '.' );
        StringBuilder source = new StringBuilder();
        // A name without a dot gets no package line; substring(dot + 1) then takes the whole name.
        if( dot > 0 ) {
            source.append( "package " ).append( className, 0, dot ).append( ";\n\n" );
        }
        source.append( "public class " ).append( className.substring( dot + 1 ) );
        if( superclass != null && superclass != Object.class ) {
            source.append( " extends " ).append( superclass.getCanonicalName() );
        }
        if( iface != null ) {
            source.append( " implements " ).append( iface.getCanonicalName() );
        }
        source.append( "\n{\n" );
        Set<String> done = new HashSet<>();
        // getMethods returns public methods, including inherited ones. Non-abstract ones, such as
        // default methods, are skipped. The name-plus-parameter-types key writes a method found in
        // both types only once, with the superclass coming first.
        for( Class<?> type : new Class<?>[] { superclass, iface } ) {
            for( Method method : type == null ? new Method[0] : type.getMethods() ) {
                if( !Modifier.isAbstract( method.getModifiers() ) || !done.add( method.getName() + List.of( method.getParameterTypes() ) ) ) {
                    continue;
                }
                source.append( "    @Override\n    public " ).append( typeName( method.getGenericReturnType() ) ).append( " " )
                    .append( method.getName() ).append( "(" );
                Type[] parameters = method.getGenericParameterTypes();
                // Parameters become arg0, arg1 and so on, spaced like this code: ( int arg0,
                // java.lang.String arg1 ). No parameters give ().
                for( int i = 0; i < parameters.length; i++ ) {
                    source.append( i > 0 ? ", " : " " ).append( typeName( parameters[i] ) ).append( " arg" ).append( i )
                        .append( i == parameters.length - 1 ? " " : "" );
                }
                source.append( ")" );
                Type[] exceptions = method.getGenericExceptionTypes();
                for( int i = 0; i < exceptions.length; i++ ) {
                    source.append( i > 0 ? ", " : "\n        throws " ).append( typeName( exceptions[i] ) );
                }
                source.append( "\n    {\n" );
                Class<?> result = method.getReturnType();
                if( result != void.class ) {
                    // Returns false for boolean, 0 for the other primitives (a constant 0 also
                    // fits char) and null for references; void gets no return.
                    source.append( "        return " ).append( result == boolean.class ? "false" : result.isPrimitive() ? "0" : "null" )
                        .append( ";\n" );
                }
                source.append( "    }\n\n" );
            }
        }
        source.append( "}\n" );
        return source.toString();
    }

    private static String typeName( Type type ) {
        // getTypeName writes nested classes with $, for example java.util.Map$Entry<K, V>, which
        // source code needs as java.util.Map.Entry<K, V>.
        return type.getTypeName().replace( '$', '.' );
    }

    /**
     * Classpath компиляции: classpath сервера и место классов сервера.
     */
    private static String classpath() {
        String path = System.getProperty( "java.class.path" );
        try {
            path += File.pathSeparator + Path.of( DynamicCodeManager.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        }
        catch( Exception e ) {
            // классы сервера уже в java.class.path
        }
        return path;
    }
}
