/*
 * Drives the phone module's range-group screen, opened once from the main-window menu. It also
 * holds the static helpers that ServiceConfigCostMapTest imports: menu walking, double-click,
 * clipboard and reflective setters. Before each test the tables are refilled with one group,
 * Москва, holding three ranges, and any group left open is closed. The tests cover group add,
 * rename and delete, search by number and by title, item edits with a bad-range check, clipboard
 * and file import, and CSV export.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Группы диапазонов модуля телефонии, открытые из меню главного окна.
 */
public class ServiceConfigRangeMapTest extends ClientTestBase {

    /**
     * Shared by every test, so each test acts on the window left by the one before it, after
     * prepare resets it.
     */
    private static ServiceConfigRangeMap config;
    private static RangeMapTreeEditor tree;

    @BeforeAll
    public static void open() throws Exception {
        config = edt( () -> {
            BGClient.createFrame().setVisible( true );
            openMenu( "Модули", "Телефония", "Группы диапазонов" );
            JTabbedPane tabs = (JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 );
            return (ServiceConfigRangeMap)tabs.getSelectedComponent();
        } );
        tree = field( config, "rangeMapTreeEditor" );
    }

    /**
     * Выбирает пункт меню главного окна по названиям пути.
     */
    static void openMenu( String... path ) {
        // Starts at the menu bar and matches each title against the text of the current
        // container's components; orElseThrow fails the call when no title matches. A JMenu moves
        // the search into its popup, and any other item is clicked.
        Container menu = BGClient.getFrame().getJMenuBar();
        for( String title : path ) {
            JMenuItem item = (JMenuItem)Arrays.stream( menu.getComponents() )
                .filter( c -> title.equals( ((JMenuItem)c).getText() ) ).findFirst().orElseThrow();
            if( item instanceof JMenu submenu ) {
                menu = submenu.getPopupMenu();
            }
            else {
                item.doClick();
            }
        }
    }

    @BeforeEach
    public void prepare() throws Exception {
        // Rows are inserted in the order 495, 499, 496, while the tests expect the table sorted by
        // range start: Центр, Север, Юг.
        sql( "DELETE FROM range_map_2", "DELETE FROM range_map_item_2",
             "INSERT INTO range_map_2 (id, title) VALUES (1, 'Москва')",
             "INSERT INTO range_map_item_2 (map_id, range_from, range_to, title) VALUES"
             + " (1, '4950000', '4959999', 'Центр'), (1, '4990000', '4999999', 'Юг'), (1, '4960000', '4969999', 'Север')" );
        // Closing the tree editor and reloading the list discard a group left open by the previous
        // test.
        edt( () -> {
            tree.performActionClose();
            config.setData();
        } );
    }

    private static void click( Component root, String text ) throws Exception {
        edt( () -> find( root, text ).doClick() );
    }

    /**
     * Sends a left-button MOUSE_CLICKED event with click count 2 at (5,5) straight to the
     * component through dispatchEvent; callers wrap it in edt.
     */
    static void doubleClick( Component table ) {
        table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1 ) );
    }

    private static List<String> maps() throws Exception {
        return edt( () -> config.table.model.getRows().stream().map( RangeMap::getTitle ).collect( Collectors.toList() ) );
    }

    /**
     * Each row is rendered as its toString plus its title; the assertions show toString as from -
     * to.
     */
    private static List<String> items() throws Exception {
        BGTableModel<RangeMapItem> model = field( tree, "model" );
        return edt( () -> model.getRows().stream().map( i -> i + " " + i.getTitle() ).collect( Collectors.toList() ) );
    }

    /**
     * Открывает группу "Москва" двойным щелчком в списке групп.
     */
    private static void openMap() throws Exception {
        edt( () -> {
            config.table.model.setSelectedRow( config.table.model.getRows().get( 0 ) );
            doubleClick( field( config.table, "table" ) );
            return null;
        } );
    }

    /**
     * Finds the item-editor panel inside the tree editor's private editor component.
     */
    private static RangeMapTreeEditor.RangeMapTreeItemEditor itemEditor() throws Exception {
        return component( field( tree, "editor" ), RangeMapTreeEditor.RangeMapTreeItemEditor.class );
    }

    /**
     * getDeclaredField sees only fields declared on owner's own class, not inherited ones. The
     * field must hold a JTextComponent, and its text is set inside edt.
     */
    static void setText( Object owner, String name, String text ) throws Exception {
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        edt( () -> {
            ((JTextComponent)field.get( owner )).setText( text );
            return null;
        } );
    }

    @Test
    public void createRenameAndDeleteMap() throws Exception {
        assertEquals( List.of( "Москва" ), maps() );
        Component frame = BGClient.getFrame();
        click( frame, "Добавить" );
        Object editor = field( config.table, "rangeMapEditor" );
        setText( editor, "title", "Питер" );
        click( frame, "OK" );
        assertEquals( List.of( "Москва", "Питер" ), maps() );

        edt( () -> config.table.model.setSelectedRow( config.table.model.getRows().get( 1 ) ) );
        click( frame, "Редактировать" );
        setText( editor, "title", "Санкт-Петербург" );
        click( frame, "OK" );
        assertEquals( List.of( "Москва", "Санкт-Петербург" ), maps() );

        edt( () -> config.table.model.setSelectedRow( config.table.model.getRows().get( 1 ) ) );
        var yes = answer( "Удалить группу диапазонов?", "Да" );
        click( frame, "Удалить" );
        await( yes );
        assertEquals( List.of( "Москва" ), maps() );
    }

    @Test
    public void openMapAndSearchItems() throws Exception {
        openMap();
        // The expected list is in range-start order, not in the order the rows were inserted.
        assertEquals( List.of( "4950000 - 4959999 Центр", "4960000 - 4969999 Север", "4990000 - 4999999 Юг" ), items() );
        BGTableModel<RangeMapItem> model = field( tree, "model" );
        BGTextField find = component( tree, BGTextField.class );
        edt( () -> find.setText( "4961234" ) );
        // 4961234 lies inside 4960000-4969999, so Север is selected.
        click( tree, "Найти" );
        assertEquals( "Север", edt( () -> model.getSelectedRow().getTitle() ) );
        // поиск по названию идёт от выделенной строки и с конца списка переходит в начало
        edt( () -> find.setText( "е" ) );
        // From Север the next row, Юг, has no е, so the search wraps around to Центр.
        click( tree, "Найти" );
        assertEquals( "Центр", edt( () -> model.getSelectedRow().getTitle() ) );
    }

    @Test
    public void addEditAndDeleteItem() throws Exception {
        openMap();
        Component frame = BGClient.getFrame();
        click( frame, "Добавить" );
        setText( itemEditor(), "rangeFrom", "4970000" );
        setText( itemEditor(), "rangeTo", "4979999" );
        setText( itemEditor(), "title", "Запад" );
        click( tree, "Ok" );
        // 4970000-4979999 sorts between Север and Юг, so it is expected at index 2.
        assertEquals( "4970000 - 4979999 Запад", items().get( 2 ) );

        BGUTable table = field( tree, "treeTable" );
        edt( () -> {
            // Row 2 is selected in the tree table and double-clicked, which opens that range in
            // the item editor.
            table.setRowSelectionInterval( 2, 2 );
            doubleClick( table );
        } );
        setText( itemEditor(), "title", "Запад-2" );
        click( tree, "Ok" );
        assertEquals( "4970000 - 4979999 Запад-2", items().get( 2 ) );

        edt( () -> table.setRowSelectionInterval( 2, 2 ) );
        var yes = answer( "Удалить диапазон?", "Да" );
        click( frame, "Удалить" );
        await( yes );
        // The row is selected again because the edit may have changed the selection, and deleting
        // it brings the count back to three.
        assertEquals( 3, items().size() );
    }

    @Test
    public void wrongRangeKeepsEditorOpen() throws Exception {
        openMap();
        click( BGClient.getFrame(), "Добавить" );
        // The start is greater than the end, so the error must appear, the editor must stay shown
        // and no row may be added.
        setText( itemEditor(), "rangeFrom", "4979999" );
        setText( itemEditor(), "rangeTo", "4970000" );
        var ok = answer( "начало диапазона больше конца", "OK" );
        click( tree, "Ok" );
        await( ok );
        assertEquals( true, edt( () -> itemEditor().isShowing() ) );
        assertEquals( 3, items().size() );
        click( tree, "Отмена" );
    }

    @Test
    public void importFromClipboardLoadsOrUpdates() throws Exception {
        openMap();
        BGEditor editor = field( tree, "editor" );
        // The second line has an empty end field, and the expected result turns it into a range of
        // one number.
        clipboard( "0000;0999;Центр-1\n5000;;Один" );
        click( tree, "Импорт" );
        RangeMapTreeEditor.RangeMapImport form = component( editor, RangeMapTreeEditor.RangeMapImport.class );
        edt( () -> {
            ((JRadioButton)field( form, "clipSource" )).setSelected( true );
            ((JRadioButton)field( form, "importUpdate" )).setSelected( true );
            return null;
        } );
        // Prefix 495 is put in front of each bound: 0000-0999 becomes 4950000-4950999, and 5000
        // with an empty end becomes 4955000-4955000.
        setText( form, "prefix", "495" );
        // Checks that the prefix field is laid out at least 40 pixels wide.
        assertTrue( edt( () -> ((Component)field( form, "prefix" )).getWidth() >= 40 ) );
        click( editor, "Импорт" );
        // Update mode keeps the three existing ranges and adds the two imported ones; Центр-1 is
        // expected before Центр, although both start at 4950000.
        assertEquals( List.of( "4950000 - 4950999 Центр-1", "4950000 - 4959999 Центр", "4955000 - 4955000 Один",
                               "4960000 - 4969999 Север", "4990000 - 4999999 Юг" ), items() );

        // "загрузить" заменяет все диапазоны группы
        click( tree, "Импорт" );
        edt( () -> {
            ((JRadioButton)field( form, "importLoad" )).setSelected( true );
            return null;
        } );
        click( editor, "Импорт" );
        // Load mode on the same clipboard replaces every range, leaving only the two imported
        // ones.
        assertEquals( List.of( "4950000 - 4950999 Центр-1", "4955000 - 4955000 Один" ), items() );
    }

    @Test
    public void importFileWithWrongLineChangesNothing() throws Exception {
        openMap();
        File file = File.createTempFile( "ranges", ".csv" );
        file.deleteOnExit();
        // The second line has letters and only two fields, so the import must fail with Строка 2
        // and add nothing, including the valid first line.
        Files.writeString( file.toPath(), "100;199;Сто\nабв;200\n", StandardCharsets.UTF_8 );
        BGEditor editor = field( tree, "editor" );
        // The clipboard is emptied, so no text from earlier tests is left on it.
        clipboard( "" );
        click( tree, "Импорт" );
        RangeMapTreeEditor.RangeMapImport form = component( editor, RangeMapTreeEditor.RangeMapImport.class );
        edt( () -> {
            ((JRadioButton)field( form, "fileSource" )).setSelected( true );
            // The chooser's file is injected by reflection in place of a file dialog.
            setField( field( form, "fileSelect" ), "selectedFile", file );
            return null;
        } );
        var ok = answer( "Строка 2: диапазон задаётся номерами из цифр", "OK" );
        click( editor, "Импорт" );
        await( ok );
        assertEquals( 3, items().size() );
        click( tree, "Отмена" );
    }

    @Test
    public void exportMapToFile() throws Exception {
        // A date is set on Юг only, so the export shows one filled date column and two empty ones.
        sql( "UPDATE range_map_item_2 SET date1='2026-01-01' WHERE title='Юг'" );
        openMap();
        File file = File.createTempFile( "ranges", ".csv" );
        file.deleteOnExit();
        BGEditor editor = field( tree, "editor" );
        click( tree, "Экспорт" );
        Object form = component( editor, Class.forName( RangeMapTreeEditor.class.getName() + "$RangeMapExport" ) );
        edt( () -> {
            setField( field( form, "fileSelect" ), "selectedFile", file );
            return null;
        } );
        click( editor, "Экспорт" );
        // Each line is from;to;title;date, with the date written as dd.MM.yyyy or left empty,
        // followed by one more empty field.
        assertEquals( "4950000;4959999;Центр;;\n4960000;4969999;Север;;\n4990000;4999999;Юг;01.01.2026;\n",
                      Files.readString( file.toPath(), StandardCharsets.UTF_8 ) );
    }

    static void clipboard( String text ) throws Exception {
        // Puts plain text on the system clipboard with no ownership callback, inside edt.
        edt( () -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( text ), null ) );
    }

    /**
     * Sets a field declared on owner's exact class, ignoring access modifiers. A field that is
     * only inherited makes getDeclaredField throw NoSuchFieldException.
     */
    static void setField( Object owner, String name, Object value ) throws Exception {
        Field field = owner.getClass().getDeclaredField( name );
        field.setAccessible( true );
        field.set( owner, value );
    }
}
