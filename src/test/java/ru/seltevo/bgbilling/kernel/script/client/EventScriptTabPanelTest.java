/*
 * Checks the event-script screen, which has one tab for the handlers of the script chosen in a
 * shared combo box and another for global handlers. Setup creates two scripts and two links with
 * script_id 0 before the screen opens, so the first refresh already has a selected script and
 * global rows to show. rows renders each link of a panel's table model as "title: event, class"
 * from columns 1 to 3. The one screen is shared, and the second test ends with the combo back on
 * the first script.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты поведения: обработчики событий выбранного скрипта и глобальные обработчики.
 */
public class EventScriptTabPanelTest extends ClientTestBase {

    private static EventScriptTabPanel screen;

    /**
     * Скрипты и глобальный обработчик уже есть, когда экран открывается: общий выбор скрипта
     * срабатывает при первом обновлении экрана, и обе вкладки должны быть к нему готовы.
     */
    @BeforeAll
    @Timeout( 30 )
    public static void open() throws Exception {
        // Links with script_id 0 appear on the global tab; one event key names a known event class
        // and the other does not.
        sql( "DELETE FROM event_script", "DELETE FROM event_script_link",
             "DELETE FROM dynamic_code WHERE class_name LIKE 'test.event.%'",
             "INSERT INTO event_script (id, title) VALUES (1, 'Основной'), (2, 'Резервный')",
             "INSERT INTO event_script_link (script_id, title, event_key, class_name) VALUES"
             + " (0, 'Аудит', '0_ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent', 'test.event.Audit')," 
             + " (0, 'Старый', '0_old.Event', 'test.event.Old')" );
        screen = show( new EventScriptTabPanel() );
    }

    /**
     * Column 0 is skipped; only title, event and class are compared.
     */
    private static List<String> rows( EventFunctionsPanel panel ) throws Exception {
        EventFunctionsPanel.EventScriptLinkTableModel model = field( panel, "model" );
        return edt( () -> IntStream.range( 0, model.getRowCount() )
            .mapToObj( i -> model.getValueAt( i, 1 ) + ": " + model.getValueAt( i, 2 ) + ", " + model.getValueAt( i, 3 ) )
            .collect( Collectors.toList() ) );
    }

    @Test
    public void openedScreenShowsLinksOfFirstScriptAndGlobalLinks() throws Exception {
        // The first script has no links, so its tab is empty.
        assertEquals( List.of(), rows( field( screen, "scriptPanel" ) ) );
        // A known event is shown by its title; an unknown key is shown as ??? followed by the key
        // in parentheses.
        assertEquals( List.of( "Аудит: Контрагент удалён, test.event.Audit", "Старый: ??? (0_old.Event), test.event.Old" ),
                      rows( field( screen, "globalPanel" ) ) );
    }

    @Test
    public void addEditDeleteLinkOfScript() throws Exception {
        EventFunctionsPanel panel = field( screen, "scriptPanel" );
        AbstractBGUPanel editor = field( panel, "scriptEditor" );
        BGUComboBox<IdTitle> combo = screen.getScriptCombo();
        // On tab 0, with the second script chosen, "new" opens the editor; the first event type is
        // picked, the class test.event.Created is created through the new-class panel, a title is
        // set, and OK saves.
        edt( () -> {
            ((JTabbedPane)field( screen, "tabbedPane" )).setSelectedIndex( 0 );
            combo.setSelectedIndex( 1 );
            screen.performAction( "new" );
            ((BGUList<?>)field( editor, "eventTypeList" )).setSelectedIndex( 0 );
            EventFunctionsPanel.NewClassPanel newClass = field( editor, "newClassPanel" );
            newClass.getClassName().setText( "test.event.Created" );
            newClass.getNewButton().doClick();
            ((BGTextField)field( editor, "titleText" )).setText( "Создание" );
            find( panel, "OK" ).doClick();
            return null;
        } );
        assertEquals( List.of( "Создание: Контрагент изменён, test.event.Created" ), rows( panel ) );
        // Saving must leave the second script selected in the combo.
        assertEquals( "Резервный", edt( () -> combo.getSelectedItem().getTitle() ) );

        EventFunctionsPanel.EventScriptLinkTableModel model = field( panel, "model" );
        // After the edit, switching to the first script empties the table, and switching back
        // reloads the edited link from storage.
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            screen.performAction( "edit" );
            ((BGTextField)field( editor, "titleText" )).setText( "Новый контрагент" );
            find( panel, "OK" ).doClick();
            combo.setSelectedIndex( 0 );
            return null;
        } );
        assertEquals( List.of(), rows( panel ) );
        edt( () -> combo.setSelectedIndex( 1 ) );
        assertEquals( List.of( "Новый контрагент: Контрагент изменён, test.event.Created" ), rows( panel ) );
        EventScriptLink link = edt( () -> model.getRows().get( 0 ) );
        // The saved link belongs to script 2, and its event key is the full key of the first event
        // type in the list.
        assertEquals( List.of( 2, "0_ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent" ),
                      List.of( link.getScriptId(), link.getEventKey() ) );

        // The reply is prepared before delete raises the confirmation dialog.
        var yes = answer( "Удалить Новый контрагент?", "Да" );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            screen.performAction( "delete" );
        } );
        await( yes );
        assertEquals( List.of(), rows( panel ) );

        // ссылка, открытая в редакторе, удаляется из него же
        sql( "INSERT INTO event_script_link (script_id, title, event_key, class_name) VALUES (2, 'Второй', '0_old.Event', 'test.event.Old')" );
        edt( () -> {
            // script_selected reloads the table, so the row inserted by SQL appears.
            panel.performAction( "script_selected" );
            model.setSelectedRow( model.getRows().get( 0 ) );
            screen.performAction( "edit" );
            // Deleting from inside the open editor must remove the link and leave the script combo
            // enabled, as checked below.
            editor.performAction( "delete" );
        } );
        assertEquals( List.of(), rows( panel ) );
        assertEquals( true, edt( combo::isEnabled ) );
        // Returns the combo to the first script.
        edt( () -> combo.setSelectedIndex( 0 ) );
    }
}
