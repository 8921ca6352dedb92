/*
 * Drives the database monitor screen through its Swing components on the event dispatch thread and
 * checks what it shows against tables created in the test database. Setup recreates dbmon_a with
 * three rows and the empty dbmon_b, then shows one monitor that every test shares, so a test's
 * mask, page and tab choices carry into the next. Helpers reach private fields by name: list sets
 * the mask and page and fires refresh, openTable selects a row and double-clicks it, and column
 * reads one JSON key from each row of a named table model. The last test calls the service
 * directly.
 */
package ru.seltevo.bgbilling.kernel.database.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.RowData;

/**
 * Экран "База данных": список таблиц по маске и страницам, информация, записи, данные, удаление.
 */
public class DatabaseMonitorTest extends ClientTestBase {

    /**
     * Shared by every test; each list call replaces the mask and page it shows.
     */
    private static DatabaseMonitor monitor;

    @BeforeAll
    public static void open() throws Exception {
        // Dropping first makes every run start from exactly three rows in dbmon_a and none in
        // dbmon_b.
        sql( "DROP TABLE IF EXISTS dbmon_a, dbmon_b", "CREATE TABLE dbmon_a (id int, name varchar(20))",
             "INSERT INTO dbmon_a VALUES (1, 'один'), (2, 'два'), (3, 'три')", "CREATE TABLE dbmon_b (id int)" );
        monitor = show( new DatabaseMonitor() );
    }

    /**
     * Runs on the EDT; a row lacking the key yields an empty string, because optString is used.
     */
    private static List<String> column( String model, String key ) throws Exception {
        BGTableModel<RowData> tableModel = field( monitor, model );
        return edt( () -> tableModel.getRows().stream().map( r -> r.getJson().optString( key ) ).collect( Collectors.toList() ) );
    }

    /**
     * Mask and page are set before refresh so that the reload uses them.
     */
    private static void list( String mask, Page page ) throws Exception {
        edt( () -> {
            ((BGTextField)field( monitor, "tableNameMask" )).setText( mask );
            ((BGControlPanelPages)field( monitor, "pages" )).setPage( page );
            // The "refresh" action reloads the table list using the current mask and page.
            monitor.performAction( "refresh" );
            return null;
        } );
    }

    private static void openTable( int row ) throws Exception {
        edt( () -> {
            BGUTable table = field( monitor, "table" );
            // The row is selected first so the double-click acts on it.
            table.setRowSelectionInterval( row, row );
            // Click count 2 at point (5, 5) with the left button imitates a double-click, which
            // opens the selected table.
            table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1 ) );
            return null;
        } );
    }

    @Test
    public void listTablesByMaskAndPage() throws Exception {
        // With a page size of 25, both matches fit on one page, so the label reports the full
        // count of 2.
        list( "^dbmon_", new Page( 1, 25 ) );
        assertEquals( List.of( "dbmon_a", "dbmon_b" ), column( "tableNameTableModel", "name" ) );
        assertEquals( List.of( "Ядро", "Ядро" ), column( "tableNameTableModel", "subsystem" ) );
        assertEquals( "Всего: 2", edt( () -> ((JLabel)field( monitor, "recordCount" )).getText() ) );

        // Page size 1 splits the two matches over two pages; ">" moves to page 2, which holds only
        // dbmon_b.
        list( "^dbmon_", new Page( 1, 1 ) );
        assertEquals( List.of( "dbmon_a" ), column( "tableNameTableModel", "name" ) );
        BGControlPanelPages pages = field( monitor, "pages" );
        edt( () -> find( pages, ">" ).doClick() );
        assertEquals( List.of( "dbmon_b" ), column( "tableNameTableModel", "name" ) );
    }

    @Test
    public void browseTableInfoRecordsAndData() throws Exception {
        list( "^dbmon_a$", new Page( 1, 25 ) );
        openTable( 0 );
        // Info rows are name/value pairs, so the row count is read at the index of TABLE_ROWS
        // instead of at a fixed position.
        List<String> names = column( "tableInfoTableModel", "name" );
        assertEquals( "3", column( "tableInfoTableModel", "value" ).get( names.indexOf( "TABLE_ROWS" ) ) );

        JTabbedPane tabs = field( monitor, "tabPanel" );
        // Tab 1 shows one record at a time, starting at the first; ">" moves to the second, giving
        // "2 из 3".
        edt( () -> tabs.setSelectedIndex( 1 ) );
        assertEquals( List.of( "1", "один" ), column( "tableDataRecordTableModel", "value" ) );
        edt( () -> find( tabs.getSelectedComponent(), ">" ).doClick() );
        assertEquals( List.of( "2", "два" ), column( "tableDataRecordTableModel", "value" ) );
        assertEquals( "2 из 3", edt( () -> ((BGTextField)field( monitor, "recordInfo" )).getText() ) );

        // Tab 2 shows all rows with their columns, so the name column lists the three values in
        // insertion order.
        edt( () -> tabs.setSelectedIndex( 2 ) );
        assertEquals( List.of( "один", "два", "три" ), column( "tableDataTableModel", "name" ) );

        // таблица, выбранная при открытой вкладке записей, приносит своё число записей
        list( "^dbmon_", new Page( 1, 25 ) );
        edt( () -> tabs.setSelectedIndex( 1 ) );
        // The record tab is already open when dbmon_b is opened, so its counter must report
        // dbmon_b's zero rows, giving "1 из 0".
        openTable( 1 );
        assertEquals( "1 из 0", edt( () -> ((BGTextField)field( monitor, "recordInfo" )).getText() ) );
        // Leaving the tab and returning, then opening dbmon_a, checks that the record tab reloads
        // dbmon_a and that ">" reaches its second record.
        edt( () -> tabs.setSelectedIndex( 0 ) );
        edt( () -> tabs.setSelectedIndex( 1 ) );
        openTable( 0 );
        edt( () -> find( tabs.getSelectedComponent(), ">" ).doClick() );
        assertEquals( List.of( "2", "два" ), column( "tableDataRecordTableModel", "value" ) );
        // Puts the shared monitor back on the info tab for later tests.
        edt( () -> tabs.setSelectedIndex( 0 ) );
    }

    @Test
    public void dropSelectedTablesAfterConfirmation() throws Exception {
        // IF NOT EXISTS lets the create succeed even if the table is already present.
        sql( "CREATE TABLE IF NOT EXISTS dbmon_drop (id int)" );
        list( "^dbmon_drop$", new Page( 1, 25 ) );
        BGUTable table = field( monitor, "table" );
        edt( () -> table.setRowSelectionInterval( 0, 0 ) );

        // The reply to the confirmation question is prepared before the click that raises the
        // dialog, and awaited after it.
        var answer = answer( "Удалить таблицы без возможности восстановления?", "Да" );
        // Item 0 of the popup menu is the drop command, which acts on the selected rows.
        edt( () -> ((javax.swing.JMenuItem)monitor.getPopupMenu().getComponent( 0 )).doClick() );
        await( answer );
        // After the drop, the list under the same mask is empty.
        assertEquals( List.of(), column( "tableNameTableModel", "name" ) );
    }

    @Test
    public void unknownTableIsRefused() {
        // Goes straight to the service port for module "kernel.database", without the screen.
        DatabaseService service = new ClientContext( "kernel.database", 0, 0, "" ).getPort( DatabaseService.class );
        // An unknown name must raise BGException whose message carries the table name.
        BGException error = assertThrows( BGException.class, () -> service.getTableInfo( "no_such_table" ) );
        assertEquals( "Таблица не найдена: no_such_table", error.getMessage() );
    }
}
