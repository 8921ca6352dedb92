/*
 * Exercises the dynamic code service through a client port: creating classes from a template,
 * listing them by interface and superclass, and rejecting source that doesn't compile or doesn't
 * declare the named class. Setup deletes the stored rows for classes under test.dyn., so classes
 * created by earlier runs don't trip the "already exists" check. Both tests share the one service
 * and the same table.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.script.server.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.GlobalScript;
import ru.seltevo.bgbilling.server.ServerTestBase;

/**
 * Динамический код: заготовки классов, отбор по интерфейсу, проверка компиляцией.
 */
public class DynamicCodeServiceTest extends ServerTestBase {

    private static DynamicCodeService service;

    @BeforeAll
    public static void clean() throws Exception {
        // Without this, a rerun would fail at the create calls because the classes would already
        // exist.
        sql( "DELETE FROM dynamic_code WHERE class_name LIKE 'test.dyn.%'" );
        service = new ClientContext( "kernel", 0, 0, "" ).getPort( DynamicCodeService.class );
    }

    @Test
    public void classesAreCreatedFromTemplateAndListedByInterface() throws Exception {
        // The second argument names an interface and the third a superclass; Job passes an empty
        // superclass, and its template then declares only the implements clause.
        service.dynamicClassCreate( "test.dyn.Handler", EventScript.class.getName(), Object.class.getName() );
        service.dynamicClassCreate( "test.dyn.Job", GlobalScript.class.getName(), "" );
        assertTrue( service.dynamicCodeGet( "test.dyn.Job" ).contains( "public class Job implements " + GlobalScript.class.getName() ) );

        // Listing filters by interface and superclass together, so Job, which implements a
        // different interface, is left out.
        List<String> handlers = service.dynamicClassList( EventScript.class.getName(), Object.class.getName() );
        assertTrue( handlers.contains( "test.dyn.Handler" ) && !handlers.contains( "test.dyn.Job" ), handlers.toString() );

        // A name is refused when it is already stored or already loadable, as java.lang.String is;
        // a segment that starts with a digit is refused as an invalid name.
        assertEquals( "Класс test.dyn.Job уже есть",
                      assertThrows( BGException.class, () -> service.dynamicClassCreate( "test.dyn.Job", "", "" ) ).getMessage() );
        assertEquals( "Класс java.lang.String уже есть",
                      assertThrows( BGException.class, () -> service.dynamicClassCreate( "java.lang.String", "", "" ) ).getMessage() );
        assertEquals( "Недопустимое имя класса: test.dyn.1st",
                      assertThrows( BGException.class, () -> service.dynamicClassCreate( "test.dyn.1st", "", "" ) ).getMessage() );
    }

    @Test
    public void sourceThatDoesNotCompileIsNotSaved() throws Exception {
        service.dynamicClassCreate( "test.dyn.Broken", "", "" );
        String template = service.dynamicCodeGet( "test.dyn.Broken" );

        String error = assertThrows( BGException.class, () -> service.dynamicCodeUpdate( "test.dyn.Broken",
            "package test.dyn;\npublic class Broken {\n    int x = \"строка\";\n}\n" ) ).getMessage();
        assertTrue( error.startsWith( "Ошибка компиляции:\ntest/dyn/Broken.java:3: " ), error );
        // Source that puts the class in another package is refused as not containing
        // test.dyn.Broken.
        assertEquals( "Исходный текст не содержит класса test.dyn.Broken", assertThrows( BGException.class,
            () -> service.dynamicCodeUpdate( "test.dyn.Broken", "package test.other;\nclass Broken {\n}\n" ) ).getMessage() );
        // Neither rejected update may replace the stored template.
        assertEquals( template, service.dynamicCodeGet( "test.dyn.Broken" ) );
    }
}
