/*
 * Runs the global script panel through a whole lifecycle in one test: it creates a script link
 * with a new class, stores that class's source through the dynamic code service, runs it, renames
 * it and deletes it. The test reads the panel's private model, editor, chooser and editor fields
 * by name through field. All Swing work runs inside edt blocks, and rows() turns the table model
 * into "title: class" strings that each step checks.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Глобальные скрипты: добавление с новым классом, выполнение, изменение, удаление.
 */
public class GlobalScriptPanelTest extends ClientTestBase {

    private static GlobalScriptPanel panel;

    @BeforeAll
    public static void open() throws Exception {
        // Removes every link and every dynamic class under test.global so a rerun starts from an
        // empty table, because the list assertions expect exactly one row.
        sql( "DELETE FROM global_script_link", "DELETE FROM dynamic_code WHERE class_name LIKE 'test.global.%'" );
        panel = show( new GlobalScriptPanel() );
    }

    private static List<String> rows() throws Exception {
        BGTableModel<GlobalScriptLink> model = field( panel, "model" );
        // The snapshot is taken on the event thread, after actions queued there have run; each row
        // becomes "title: className", such as "Приветствие: test.global.Hello".
        return edt( () -> model.getRows().stream().map( r -> r.getTitle() + ": " + r.getClassName() ).collect( Collectors.toList() ) );
    }

    @Test
    public void addExecuteEditDeleteScript() throws Exception {
        // The editor and its chooser are private fields found by name, so renaming them in the
        // panel classes breaks this test.
        AbstractBGUPanel editor = field( panel, "scriptEditor" );
        DynamicClassChooser chooser = field( editor, "chooser" );
        // "Добавить" панели инструментов открывает редактор; класс создаётся из заготовки
        edt( () -> {
            panel.performAction( "new" );
            chooser.setNewNameClass( "test.global.Hello" );
            // The chooser creates the class from its template under the name set just before, so
            // setNewNameClass must precede "new_class".
            chooser.performAction( "new_class" );
            ((JTextField)field( editor, "titleField" )).setText( "Приветствие" );
            return null;
        } );
        // Replaces the template source on the server with a GlobalScript whose execute prints
        // "Привет", so the later run has known output; this happens before OK saves the link.
        new ClientContext( "kernel", 0, 0, "" ).getPort( DynamicCodeService.class ).dynamicCodeUpdate( "test.global.Hello",
            "package test.global;\npublic class Hello implements ru.seltevo.bgbilling.kernel.script.server.GlobalScript {\n"
            + "    public void execute( ru.seltevo.bgbilling.server.util.Setup setup, java.sql.Connection con, java.io.PrintWriter out ) {\n"
            + "        out.print( \"Привет\" );\n    }\n}\n" );
        edt( () -> find( panel, "OK" ).doClick() );
        assertEquals( List.of( "Приветствие: test.global.Hello" ), rows() );

        // двойной щелчок по строке открывает её в редакторе; скрипт выполняется на сервере
        BGTableModel<GlobalScriptLink> model = field( panel, "model" );
        edt( () -> {
            // "edit" works on the selected row, so the only row is selected first.
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "edit" );
            // Runs the stored class while the editor is still open; its printed output is what
            // logArea is expected to hold afterwards.
            find( panel, "Выполнить сейчас" ).doClick();
            ((JTextField)field( editor, "titleField" )).setText( "Привет" );
            find( panel, "OK" ).doClick();
            return null;
        } );
        // The log holds exactly what execute printed, with nothing added around it.
        assertEquals( "Привет", edt( () -> ((JTextArea)field( editor, "logArea" )).getText() ) );
        assertEquals( List.of( "Привет: test.global.Hello" ), rows() );
        // The editor sits inside a BGEditor window, and OK is expected to hide that window.
        BGEditor bgEditor = (BGEditor)javax.swing.SwingUtilities.getAncestorOfClass( BGEditor.class, editor );
        assertEquals( false, edt( bgEditor::isVisible ) );

        edt( () -> {
            // "delete" also works on the selected row; the empty list afterwards shows it
            // completed inside this edt call without a scripted answer.
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "delete" );
        } );
        assertEquals( List.of(), rows() );
    }
}
