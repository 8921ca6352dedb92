/*
 * Drives the contract pattern editor through its Swing components, reading and writing private
 * fields by name through field. One-time setup clears the reference tables, seeds fixed ids, opens
 * the main frame and clicks the menu item, then keeps the editor, its pattern tab and that tab's
 * inner tabbed pane in static fields that every test shares. The tests fill the form, save,
 * reopen, reset and delete a pattern, check hidden patterns and a refused save, and add, edit and
 * delete sequences and generators through modal dialogs that a background task fills once they
 * show. Because the editor is shared, each test ends with the form cancelled and the hidden filter
 * as it was.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор шаблонов договоров: шаблоны с их вкладками, генераторы номеров, последовательности.
 */
@SuppressWarnings( "unchecked" )
public class PatternEditorTest extends ClientTestBase {

    private static PatternEditor editor;
    private static PatternEditorTab tab;
    /**
     * Inner tabs of the pattern form, addressed by index in sub: 0 general parameters, 1 modules,
     * 2 plugins, 3 labels, 4 tariff groups and tariffs, 5 scripts, 6 objects.
     */
    private static JTabbedPane tabs;

    @BeforeAll
    public static void open() throws Exception {
        // The deletes run first so the inserted ids are fixed. Generator 4, domain 2 under domain
        // 1, and id 1 of the comment pattern, parameter group, web menu, module, label, tariff
        // group, plan and script are the values the tests select and read back. Object types 1 and
        // 2 are also read back.
        sql( "DELETE FROM contract_pattern", "DELETE FROM bg_generator", "DELETE FROM bg_sequence", "DELETE FROM domain",
             "DELETE FROM contract_comment_pattern", "DELETE FROM contract_parameter_group", "DELETE FROM web_menu",
             "DELETE FROM installed_module", "DELETE FROM contract_label", "DELETE FROM tariff_group", "DELETE FROM tariff_plan",
             "DELETE FROM event_script", "DELETE FROM contract_object_type",
             "INSERT INTO bg_generator (id, type, title, pattern) VALUES (4, 'CONTRACT', 'Договор', 'Д-${N5}')",
             "INSERT INTO domain (id, parent_id, title) VALUES (1, 0, 'Город'), (2, 1, 'Район')",
             "INSERT INTO contract_comment_pattern (id, title, pattern) VALUES (1, 'ФИО', '')",
             "INSERT INTO contract_parameter_group (id, title) VALUES (1, 'Физлица')",
             "INSERT INTO web_menu (id, title) VALUES (1, 'Стандартное')", "INSERT INTO installed_module (id, name, title, type) VALUES (1, 'docs', 'Документы', 'plugin')",
             "INSERT INTO contract_label (id, title) VALUES (1, 'VIP')", "INSERT INTO tariff_group (id, title) VALUES (1, 'Физлица')",
             "INSERT INTO tariff_plan (id, title) VALUES (1, 'Базовый')", "INSERT INTO event_script (id, title) VALUES (1, 'Скрипт')",
             "INSERT INTO contract_object_type (id, title) VALUES (1, 'Роутер'), (2, 'Свитч')" );
        // экран открывается пунктом меню "Договор" главного окна
        editor = edt( () -> {
            BGClient.createFrame().setVisible( true );
            // Menu index 3 is taken as given. The item is then found by its text, and
            // findFirst().get() throws if it is missing.
            JMenu contract = BGClient.getFrame().getJMenuBar().getMenu( 3 );
            IntStream.range( 0, contract.getItemCount() ).mapToObj( contract::getItem )
                .filter( i -> i != null && i.getText().equals( "Шаблоны договоров" ) ).findFirst().get().doClick();
            // Component 1 of the content pane is the screen tab pane. The click selects the new
            // screen there, so the cast fails if anything else is selected.
            return (PatternEditor)((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getSelectedComponent();
        } );
        tab = field( editor, "patternEditorTab" );
        tabs = field( tab, "tabbedPane" );
    }

    /**
     * Reads the private field name from the inner tab at index. The result type is inferred from
     * the caller, so a wrong type fails where the value is used, not here.
     */
    private static <T> T sub( int index, String name ) throws Exception {
        return field( tabs.getComponent( index ), name );
    }

    /**
     * Values are matched to names by position, and any trailing names are left untouched. The
     * refused-save test passes eight values, so it stops at paramCommentPattern; more than twelve
     * would throw.
     */
    private static void general( String... values ) throws Exception {
        List<String> names = List.of( "paramPatternName", "paramLifetime", "paramLimit", "paramLimitModeLK", "paramFace", "paramMode",
                                      "paramStatus", "paramCommentPattern", "paramParameter", "paramDomain", "paramWebMenu", "paramPatternMode" );
        for( int i = 0; i < values.length; i++ ) {
            ((PatternGeneralPanel.Param)sub( 0, names.get( i ) )).setValue( values[i] );
        }
    }

    private static List<String> patterns() throws Exception {
        // Titles come from String.valueOf of each list element, so the comparison depends on the
        // elements' toString.
        return edt( () -> List.of( ((BGUList<?>)field( tab, "patternList" )).getModel().toArray() ).stream().map( String::valueOf ).toList() );
    }

    /** Списки с флажками вкладок модулей, плагинов, меток, групп тарифов и тарифов. */
    private static List<BGUCheckList<?>> checkLists() throws Exception {
        // The order matters: the saved-pattern check reads the selected ids back in this order, as
        // the four Set.of(1) entries after the title.
        return List.of( sub( 1, "modules" ), sub( 2, "plugins" ), sub( 4, "groups" ), sub( 4, "tariffs" ) );
    }

    /**
     * Outer editor tabs as used here: 0 patterns, 1 generators, 2 sequences.
     */
    private static void mainTab( int index ) throws Exception {
        ((JTabbedPane)field( editor, "tabbedPane" )).setSelectedIndex( index );
    }

    @Test
    public void createSaveReopenResetDelete() throws Exception {
        edt( () -> {
            mainTab( 0 );
            // "new" opens an empty form. The values below are stored only when OK is pressed.
            tab.performAction( "new" );
            ((JTextField)field( tab, "patternTitle" )).setText( "Физлица" );
            // By position these are generator 4, lifetime 30, limit -300, LK mode on, face 1, mode
            // 1, status 2, comment pattern 1, parameter group 1, domain 2, web menu 1 and pattern
            // mode master. The readback later shows them as titles, e.g. domain 2 as its parent
            // path.
            general( "4", "30", "-300", "on", "1", "1", "2", "1", "1", "2", "1", "master" );
            checkLists().forEach( list -> list.setSelected( List.of( 1 ) ) );
            ((ContractLabelTree)sub( 3, "labels" )).setSelectedIds( List.of( 1 ) );
            ((JComboBox<?>)sub( 5, "scripts" )).setSelectedIndex( 1 );
            // The object row goes straight into the panel's private list, skipping its dialog. It
            // is type 1, amount 2, and is read back later as 1:2.
            ContractPatternObjectsTabPanel objects = (ContractPatternObjectsTabPanel)tabs.getComponent( 6 );
            ((List<Object>)field( objects, "contractPatternObjectItems" )).add( objects.new ContractPatternObjectItem( 1, 2 ) );
            find( tab, "OK" ).doClick();
            return null;
        } );
        assertEquals( List.of( "Физлица" ), patterns() );
        // новый шаблон начинается без объектов сохранённого
        assertEquals( 0, edt( () -> {
            tab.performAction( "new" );
            // The size is read before Cancel, which returns the form to its neutral state for the
            // steps that follow.
            int size = ((List<?>)sub( 6, "contractPatternObjectItems" )).size();
            find( tab, "Отмена" ).doClick();
            return size;
        } ) );

        // Parameter table of the general tab: one row per name in general, with the value in
        // column 1.
        BGTableModel<?> model = sub( 0, "paramTableModel" );
        List<Object> saved = edt( () -> {
            ((BGUList<?>)field( tab, "patternList" )).setSelectedIndex( 0 );
            tab.performAction( "edit" );
            ((JTextField)field( tab, "patternTitle" )).setText( "Другое" );
            // The title is changed first so the reset shows: after Восстановить it reads Физлица
            // again, not Другое.
            find( tab, "Восстановить" ).doClick();
            // Rows 0 to 11 give the twelve general parameters, in the same order as the names in
            // general.
            List<Object> result = new ArrayList<>( IntStream.range( 0, 12 ).mapToObj( row -> String.valueOf( model.getValueAt( row, 1 ) ) ).toList() );
            result.add( ((JTextField)field( tab, "patternTitle" )).getText() );
            checkLists().forEach( list -> result.add( list.getSelectedIds() ) );
            // Copied to a set so the comparison ignores the order and the list type of the ids.
            result.add( Set.copyOf( ((ContractLabelTree)sub( 3, "labels" )).getSelectedIds() ) );
            result.add( ((BGUComboBox<?>)sub( 5, "scripts" )).getSelectedItem().toString() );
            ContractPatternObjectsTabPanel.ContractPatternObjectItem item = ((List<ContractPatternObjectsTabPanel.ContractPatternObjectItem>)sub( 6, "contractPatternObjectItems" )).get( 0 );
            result.add( item.getTypeId() + ":" + item.getAmount() );
            return result;
        } );
        // The expected list holds twelve parameter values, the title, the four check lists, the
        // label set, the script title and the object row.
        assertEquals( List.of( "Договор => Д-${N5}", "30", "-300", "Разблокировано", "Юридическое", "Дебет", "отключен", "ФИО", "Физлица",
                               "Город => Район", "Стандартное", "Мастер", "Физлица", Set.of( 1 ), Set.of( 1 ), Set.of( 1 ), Set.of( 1 ),
                               Set.of( 1 ), "Скрипт", "1:2" ), saved );
        // правка строки объектов меняет её тип
        assertEquals( List.of( "2:3" ), edt( () -> {
            List<ContractPatternObjectsTabPanel.ContractPatternObjectItem> items = sub( 6, "contractPatternObjectItems" );
            // The edit dialog is built directly on the first object row instead of being opened
            // from the panel.
            var dialog = ((ContractPatternObjectsTabPanel)tabs.getComponent( 6 )).new ContractPatternObjectEditor( "", items.get( 0 ) );
            dialog.doDialogPanel();
            ((JComboBox<?>)field( dialog, "objectsCB" )).setSelectedIndex( 2 );
            ((JTextField)field( dialog, "amountTF" )).setText( "3" );
            // doApply writes into the same item object, so the list shows 2:3 at once; combo index
            // 2 gives type 2 here.
            dialog.doApply();
            return items.stream().map( i -> i.getTypeId() + ":" + i.getAmount() ).toList();
        } ) );

        // The answer is prepared before delete raises its confirmation, and await below waits for
        // it to be used.
        var yes = answer( "Удалить Физлица?", "Да" );
        edt( () -> {
            // Cancel leaves edit mode first, which also discards the unsaved object change.
            find( tab, "Отмена" ).doClick();
            tab.performAction( "delete" );
        } );
        await( yes );
        assertEquals( List.of(), patterns() );
    }

    @Test
    public void hiddenPatternsAndRefusedCommentPattern() throws Exception {
        // Stored directly with hidden set, without going through the editor.
        sql( "INSERT INTO contract_pattern (id, title, hidden) VALUES (50, 'Архив', 1)" );
        edt( () -> {
            mainTab( 0 );
            tab.performAction( "refresh" );
            return null;
        } );
        assertFalse( patterns().contains( "Архив" ) );
        JCheckBox showHidden = field( tab, "showHidden" );
        // Ticking showHidden reloads the list with hidden patterns, and the expected list is just
        // Архив.
        edt( () -> showHidden.doClick() );
        assertEquals( List.of( "Архив" ), patterns() );

        // Expected when OK is pressed with comment pattern -2 in the form.
        var error = answer( "Не выбран шаблон комментария!", "OK" );
        edt( () -> {
            tab.performAction( "new" );
            // Eight values, up to paramCommentPattern. The -2 makes the save fail with the message
            // answered above.
            general( "0", "0", "0", "off", "0", "0", "0", "-2" );
            find( tab, "OK" ).doClick();
            // Cancel discards the refused form, and the second click unticks showHidden so the
            // shared editor is restored for the other tests.
            find( tab, "Отмена" ).doClick();
            showHidden.doClick();
            return null;
        } );
        await( error );
        // The refused pattern was never stored: with hidden ones included, the service returns
        // just the Архив row.
        assertEquals( 1, new ClientContext( "kernel", 0, 0, "" ).getPort( ContractPatternService.class ).contractPatterns( true ).size() );
        // Removes Архив so the other tests see an empty pattern table.
        sql( "DELETE FROM contract_pattern" );
    }

    /** Поле диалога, следующее за надписью label. */
    @SuppressWarnings( "unchecked" )
    private static <T extends Component> T after( Container root, String label ) {
        // Searches depth-first in component order and returns the component right after the first
        // label with this text in the same parent. It relies on each field being added right after
        // its label; if the matching label is its parent's last child, getComponent throws.
        for( Component child : root.getComponents() ) {
            if( child instanceof JLabel && label.equals( ((JLabel)child).getText() ) ) {
                return (T)root.getComponent( List.of( root.getComponents() ).indexOf( child ) + 1 );
            }
            T found = child instanceof Container ? after( (Container)child, label ) : null;
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    /** Открывает диалог добавления (isNew) или правки вкладки index, заполняет его через fill и нажимает OK. */
    private static void dialog( int index, boolean isNew, String title, Consumer<Window> fill ) throws Exception {
        // Started before the editor call because newItem and editItem open a modal dialog. The
        // task polls every 50 ms, with no time limit, for a showing dialog with exactly this
        // title.
        CompletableFuture<Void> done = CompletableFuture.runAsync( () -> {
            Window found = null;
            while( found == null ) {
                LockSupport.parkNanos( 50_000_000 );
                found = List.of( Window.getWindows() ).stream().filter( w -> w.isShowing() && w instanceof Dialog d && title.equals( d.getTitle() ) )
                    .findFirst().orElse( null );
            }
            Window window = found;
            // Filling and clicking OK run on the event thread. That closes the dialog and lets the
            // edt call below return.
            SwingUtilities.invokeLater( () -> {
                fill.accept( window );
                find( window, "OK" ).doClick();
            } );
        } );
        edt( () -> {
            mainTab( index );
            if( isNew ) {
                editor.newItem();
            }
            else {
                editor.editItem();
            }
            return null;
        } );
        // done completes once the fill is queued. By then the modal call above has returned, so
        // the dialog has been applied.
        await( done );
    }

    @Test
    public void sequencesAndGenerators() throws Exception {
        // Outer tab 2 holds sequences, and reset mode index 2 is read back as MONTH.
        dialog( 2, true, "Новая последовательность", w -> {
            ((JTextField)after( w, "Название:" )).setText( "Договоры" );
            ((JTextField)after( w, "Счетчик:" )).setText( "100" );
            ((JComboBox<?>)after( w, "Режим сброса:" )).setSelectedIndex( 2 );
        } );
        BGTableModel<Object> sequences = field( field( editor, "patternSequenceTab" ), "tableModel" );
        // editItem edits the selected row, so the new sequence is selected first.
        edt( () -> sequences.setSelectedRow( sequences.getRows().get( 0 ) ) );
        // Starts true, so assertFalse proves the dialog ran and reported the counter as read-only.
        AtomicBoolean counterEditable = new AtomicBoolean( true );
        dialog( 2, false, "Редактор последовательности", w -> {
            counterEditable.set( ((JTextField)after( w, "Счетчик:" )).isEditable() );
            ((JTextField)after( w, "Название:" )).setText( "Договоры ФЛ" );
        } );
        assertFalse( counterEditable.get() );
        // Columns 1 to 3 hold the title, the counter as a Long, and the reset mode.
        assertEquals( List.of( "Договоры ФЛ", 100L, "MONTH" ), edt( () -> List.of( sequences.getValueAt( 0, 1 ), sequences.getValueAt( 0, 2 ),
                                                                                    String.valueOf( sequences.getValueAt( 0, 3 ) ) ) ) );

        // Sequence index 1 picks the sequence just created, the only one in the table.
        dialog( 1, true, "Новый генератор", w -> {
            ((JTextField)after( w, "Название:" )).setText( "Номер" );
            ((JTextField)after( w, "Шаблон:" )).setText( "Н-${N4}" );
            ((JComboBox<?>)after( w, "Последовательность:" )).setSelectedIndex( 1 );
        } );
        BGTableModel<Object> generators = field( field( editor, "patternGeneratorTab" ), "tableModel" );
        // Row 0 is the seeded generator with no sequence, hence its trailing space.
        assertEquals( List.of( "Договор Д-${N5} ", "Номер Н-${N4} Договоры ФЛ" ),
                      edt( () -> IntStream.range( 0, 2 ).mapToObj( row -> generators.getValueAt( row, 1 ) + " " + generators.getValueAt( row, 2 )
                                                                          + " " + generators.getValueAt( row, 3 ) ).toList() ) );

        // Two confirmations, answered in the order the deletes raise them.
        var yes = answer( "Удалить Номер?", "Да", "Удалить Договоры ФЛ?", "Да" );
        edt( () -> {
            // The generator tab is still current from the last dialog, so deleteItem removes row
            // 1, the new generator.
            generators.setSelectedRow( generators.getRows().get( 1 ) );
            editor.deleteItem();
            mainTab( 2 );
            sequences.setSelectedRow( sequences.getRows().get( 0 ) );
            editor.deleteItem();
            return null;
        } );
        await( yes );
        ContractPatternService service = new ClientContext( "kernel", 0, 0, "" ).getPort( ContractPatternService.class );
        // Only the seeded generator is left, and no sequence.
        assertEquals( List.of( 1, 0 ), List.of( service.patternGeneratorList().size(), service.patternSequenceList().size() ) );
    }
}
