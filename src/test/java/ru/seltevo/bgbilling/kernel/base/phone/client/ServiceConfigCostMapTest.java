/*
 * Drives the phone module's price-map screen through its Swing components, with the screen opened
 * once from the main-window menu. The private tree editor, its tree model and its editor panel are
 * reached by reflection and kept in static fields that every test shares. Before each test the map
 * tables are refilled with one map of five prefixes, and any map left open is closed. The tests
 * cover creating, renaming and deleting maps, finding a number's prefix, editing prefixes,
 * rejecting a bad cost, importing from the clipboard and exporting to CSV. The menu, double-click,
 * clipboard and reflective field helpers come from ServiceConfigRangeMapTest.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMapTest.clipboard;
import static ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMapTest.doubleClick;
import static ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMapTest.openMenu;
import static ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMapTest.setField;
import static ru.seltevo.bgbilling.kernel.base.phone.client.ServiceConfigRangeMapTest.setText;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * Карты цен модуля телефонии, открытые из меню главного окна.
 */
public class ServiceConfigCostMapTest extends ClientTestBase {

    /**
     * Set once in open and used by every test, so all tests act on the same window and depend on
     * prepare to reset its state.
     */
    private static ServiceConfigCostMap config;
    private static CostMapTreeEditor tree;
    /**
     * Tree model of the open map; tree() and selected() read the shown hierarchy and the current
     * selection from it.
     */
    private static BGTreeTableModel<CostMapItem> model;
    private static BGEditor editor;

    @BeforeAll
    public static void open() throws Exception {
        // getComponent(1) of the content pane is cast to the tab pane that holds opened screens,
        // and its selected tab is the screen the menu just opened.
        config = edt( () -> {
            BGClient.createFrame().setVisible( true );
            openMenu( "Модули", "Телефония", "Карты цен" );
            JTabbedPane tabs = (JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 );
            return (ServiceConfigCostMap)tabs.getSelectedComponent();
        } );
        // The private costMapTreeEditor field is read by plain reflection; model and editor are
        // then taken from it with the field helper.
        java.lang.reflect.Field treeField = ServiceConfigCostMap.class.getDeclaredField( "costMapTreeEditor" );
        treeField.setAccessible( true );
        tree = (CostMapTreeEditor)treeField.get( config );
        model = field( tree, "model" );
        editor = field( tree, "editor" );
    }

    @BeforeEach
    public void prepare() throws Exception {
        // The items are inserted flat, and the expected tree strings in the tests depend on
        // exactly these five codes, costs and titles.
        sql( "DELETE FROM cost_map_2", "DELETE FROM cost_map_item_2", "INSERT INTO cost_map_2 (id, title) VALUES (1, 'Основная')",
             "INSERT INTO cost_map_item_2 (map_id, code, cost, title) VALUES (1, '7', 2, 'Россия'), (1, '74', 1.5, ''),"
             + " (1, '7495', 1, 'Москва'), (1, '7496', 1.1, ''), (1, '8', 3, '')" );
        // Closing the tree editor and reloading the map list undo a map or an item editor left
        // open by the previous test.
        edt( () -> {
            tree.performActionClose();
            config.setData();
        } );
    }

    private static void click( Component root, String text ) throws Exception {
        edt( () -> find( root, text ).doClick() );
    }

    private static void openMap() throws Exception {
        edt( () -> {
            // Selects the first and only map, Основная, and double-clicks the inner table, which
            // the tests rely on to open that map in the tree editor.
            config.table.model.setSelectedRow( config.table.model.getRows().get( 0 ) );
            doubleClick( field( config.table, "table" ) );
            return null;
        } );
    }

    /**
     * Дерево как "префикс=цена(потомки)".
     */
    private static String tree() throws Exception {
        // Renders the tree below the root. The root itself does not appear, so top-level codes
        // such as 7 and 8 come first.
        return edt( () -> children( model.getRoot() ) );
    }

    /**
     * Each child becomes code=cost, and its own children follow in brackets only when it has any.
     * Siblings are joined by spaces, so 74 with 7495 and 7496 gives 74=1.50(7495=1.00 7496=1.10).
     * The assertions show formatCost printing two decimals.
     */
    private static String children( CostMapItem item ) {
        return item.getChildren().stream().map( c -> c.getCode() + "=" + Utils.formatCost( c.getCost() )
                                                     + (c.getChildren().isEmpty() ? "" : "(" + children( c ) + ")" ) )
            .collect( Collectors.joining( " " ) );
    }

    private static String selected() throws Exception {
        return edt( () -> model.getSelectedRow().getCode() );
    }

    /**
     * Builds the binary name of a nested class, such as CostMapTreeEditor$CostMapImport, loads it
     * with Class.forName and returns the component of that class inside the editor.
     */
    private static Object form( String name ) throws Exception {
        return component( editor, Class.forName( CostMapTreeEditor.class.getName() + "$" + name ) );
    }

    @Test
    public void createEditAndDeleteMap() throws Exception {
        Component frame = BGClient.getFrame();
        click( frame, "Добавить" );
        // The same editor object serves both add and edit, so it is fetched once; after
        // Редактировать its title field is expected to hold the chosen map's title.
        Object mapEditor = field( config.table, "costMapEditor" );
        setText( mapEditor, "title", "Ночная" );
        click( frame, "OK" );
        assertEquals( List.of( "Основная", "Ночная" ), maps() );

        // The new map is the second row; selecting it makes Редактировать and Удалить act on it
        // rather than on Основная.
        edt( () -> config.table.model.setSelectedRow( config.table.model.getRows().get( 1 ) ) );
        click( frame, "Редактировать" );
        assertEquals( "Ночная", edt( () -> ((BGTextField)field( mapEditor, "title" )).getText() ) );
        setText( mapEditor, "title", "Выходные" );
        click( frame, "OK" );
        assertEquals( List.of( "Основная", "Выходные" ), maps() );

        edt( () -> config.table.model.setSelectedRow( config.table.model.getRows().get( 1 ) ) );
        // The expected confirmation is registered before Удалить is pressed and awaited after it,
        // so the dialog shown during the click gets its Да.
        var yes = answer( "Вы уверены, что хотите удалить карту цен?", "Да" );
        click( frame, "Удалить" );
        await( yes );
        assertEquals( List.of( "Основная" ), maps() );
    }

    private static List<String> maps() throws Exception {
        return edt( () -> config.table.model.getRows().stream().map( CostMap::getTitle ).collect( Collectors.toList() ) );
    }

    @Test
    public void openTreeAndFindPrefixOfNumber() throws Exception {
        openMap();
        // The expected string shows each code nested under the longest loaded code that begins it:
        // 74 under 7, and 7495 and 7496 under 74.
        assertEquals( "7=2.00(74=1.50(7495=1.00 7496=1.10)) 8=3.00", tree() );
        BGTextField find = component( tree, BGTextField.class );
        edt( () -> find.setText( "74951234567" ) );
        // For 74951234567 the codes 7, 74 and 7495 all match, and the longest one, 7495, must end
        // up selected.
        click( tree, "Найти" );
        assertEquals( "7495", selected() );
    }

    @Test
    public void addEditAndDeleteItem() throws Exception {
        openMap();
        Component frame = BGClient.getFrame();
        click( frame, "Добавить" );
        setText( form( "CostMapTreeItemEditor" ), "code", "749" );
        // The cost is typed with a decimal comma, and it is shown afterwards as 2.50.
        setText( form( "CostMapTreeItemEditor" ), "cost", "2,5" );
        click( tree, "Ok" );
        // 749 goes between 74 and its former children 7495 and 7496, which move under it, and the
        // new item becomes the selection.
        assertEquals( "7=2.00(74=1.50(749=2.50(7495=1.00 7496=1.10))) 8=3.00", tree() );
        assertEquals( "749", selected() );

        click( frame, "Редактировать" );
        // The edit form shows the stored cost formatted with a dot and two decimals.
        assertEquals( "2.50", edt( () -> ((BGTextField)field( form( "CostMapTreeItemEditor" ), "cost" )).getText() ) );
        setText( form( "CostMapTreeItemEditor" ), "cost", "3" );
        click( tree, "Ok" );
        assertEquals( "7=2.00(74=1.50(749=3.00(7495=1.00 7496=1.10))) 8=3.00", tree() );

        var yes = answer( "Удалить цену?", "Да" );
        click( frame, "Удалить" );
        await( yes );
        // After 749 is deleted its children return under 74, and the selection is expected on 74.
        assertEquals( "7=2.00(74=1.50(7495=1.00 7496=1.10)) 8=3.00", tree() );
        assertEquals( "74", selected() );
    }

    @Test
    public void wrongCostKeepsEditorOpen() throws Exception {
        openMap();
        click( BGClient.getFrame(), "Добавить" );
        setText( form( "CostMapTreeItemEditor" ), "code", "749" );
        setText( form( "CostMapTreeItemEditor" ), "cost", "abc" );
        // abc is not a number, so the error dialog must appear and be answered, and the item
        // editor must still be showing afterwards.
        var ok = answer( "неверная цена abc", "OK" );
        click( tree, "Ok" );
        await( ok );
        assertEquals( true, edt( () -> ((Component)form( "CostMapTreeItemEditor" )).isShowing() ) );
        click( tree, "Отмена" );
    }

    @Test
    public void importFromClipboardUpdatesOrLoads() throws Exception {
        openMap();
        // Two clipboard lines of code;cost;title: 95 with cost 1,2 and a title, and 97 with cost
        // 1.3 and no title, so both decimal separators are used.
        clipboard( "95;1,2;Москва-2\n97;1.3" );
        click( tree, "Импорт" );
        Object form = form( "CostMapImport" );
        edt( () -> {
            ((JRadioButton)field( form, "clipSource" )).setSelected( true );
            ((JRadioButton)field( form, "importUpdate" )).setSelected( true );
            return null;
        } );
        // Prefix 74 is put in front of each code, turning 95 into 7495 and 97 into 7497.
        setText( form, "prefix", "74" );
        click( editor, "Импорт" );
        // Update mode changes 7495 from 1.00 to 1.20, adds 7497 and leaves every other item as it
        // was.
        assertEquals( "7=2.00(74=1.50(7495=1.20 7496=1.10 7497=1.30)) 8=3.00", tree() );

        // "загрузить" заменяет все цены карты
        click( tree, "Импорт" );
        // The same form object is reused, and the clipboard source and prefix 74 stay set from the
        // first import; only the mode changes.
        edt( () -> {
            ((JRadioButton)field( form, "importLoad" )).setSelected( true );
            return null;
        } );
        click( editor, "Импорт" );
        // Load mode drops every existing item, so only 7495 and 7497 remain, now at the top level.
        assertEquals( "7495=1.20 7497=1.30", tree() );
    }

    @Test
    public void exportWholeMapOrSelectedNode() throws Exception {
        openMap();
        File file = File.createTempFile( "costs", ".csv" );
        file.deleteOnExit();
        click( tree, "Экспорт" );
        Object form = form( "CostMapExport" );
        edt( () -> {
            // The file chooser's selectedFile field is set by reflection instead of choosing a
            // file in a dialog.
            setField( field( form, "fileSelect" ), "selectedFile", file );
            return null;
        } );
        click( editor, "Экспорт" );
        // One line per item in tree order, as code;cost;title; an empty title leaves nothing after
        // the last semicolon.
        assertEquals( "7;2.00;Россия\n74;1.50;\n7495;1.00;Москва\n7496;1.10;\n8;3.00;\n", Files.readString( file.toPath(), StandardCharsets.UTF_8 ) );

        BGTextField find = component( tree, BGTextField.class );
        // Finding 74 selects that node, so exportSelected writes only 74 and its subtree into the
        // same file.
        edt( () -> find.setText( "74" ) );
        click( tree, "Найти" );
        click( tree, "Экспорт" );
        edt( () -> {
            ((JRadioButton)field( form, "exportSelected" )).setSelected( true );
            return null;
        } );
        click( editor, "Экспорт" );
        assertEquals( "74;1.50;\n7495;1.00;Москва\n7496;1.10;\n", Files.readString( file.toPath(), StandardCharsets.UTF_8 ) );
    }
}
