/*
 * Opens the search settings screen the way a user does, through the main frame's menu, and checks
 * its table of chosen contract search implementations. A test implementation is registered once.
 * Before each test, the chosen list is reset to the address search alone and the panel is
 * refreshed, so every test starts from one row. Dialogs raised by "new" and "delete" are answered
 * by sequences prepared with answer before the action and joined with await.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Экран "Настройка поиска", открытый из меню главного окна.
 */
public class SearchConfigManagerTest extends ClientTestBase {

    private static ContractSearchRules rules;

    @BeforeAll
    public static void open() throws Exception {
        // INSERT IGNORE lets reruns pass when the row already exists; this row is the extra search
        // that "new" can offer besides the address search.
        sql( "INSERT IGNORE INTO contract_search_impl (module_id, class, title) VALUES (1, 'test.SearchByIp', 'Поиск по IP')" );
        rules = edt( () -> {
            BGClient.createFrame().setVisible( true );
            // Menu index 1 and its item 0 lead to this screen, and component 1 of the content pane
            // is taken to be the tab pane whose selected tab is the new screen; changing the frame
            // layout breaks these indexes.
            JMenu settings = BGClient.getFrame().getJMenuBar().getMenu( 1 );
            settings.getItem( 0 ).doClick();
            JTabbedPane tabs = (JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 );
            // contractSearchRules is a private field of the opened screen, read by name.
            return field( tabs.getSelectedComponent(), "contractSearchRules" );
        } );
    }

    @BeforeEach
    public void chooseAddressSearch() throws Exception {
        // The delete and insert run in this order on each test so the table holds exactly the
        // address search, whatever the previous test added or removed.
        sql( "DELETE FROM contract_search_selected",
             "INSERT INTO contract_search_selected (module_id, class) VALUES (0, 'ru.seltevo.bgbilling.kernel.contract.search.client.ContractFilter_Address')" );
        // The panel does not see the direct SQL change until it reloads, so refresh must follow
        // the reset.
        edt( () -> rules.performAction( "refresh" ) );
    }

    private static List<String> chosen() throws Exception {
        BGTableModel<SearchImplementation> model = field( rules, "tableModel" );
        // Only titles are compared, so the assertions depend on display titles, not class names.
        return edt( () -> model.getRows().stream().map( SearchImplementation::getTitle ).collect( Collectors.toList() ) );
    }

    @Test
    public void listChosenSearches() throws Exception {
        assertEquals( List.of( "Поиск по адресу" ), chosen() );
    }

    @Test
    public void addOfferedSearchesWithoutRepeats() throws Exception {
        var answer = answer( "Выбрать всё", "Выбрать всё", "Снять выделение", "OK" );
        edt( () -> rules.performAction( "new" ) );
        await( answer );
        // The address search appears once, even though every offered entry was selected, so an
        // already chosen search is not added again.
        assertEquals( List.of( "Поиск по адресу", "Поиск по IP" ), chosen() );
    }

    @Test
    public void nothingSelectedKeepsDialogOpen() throws Exception {
        // Pressing OK with nothing selected raises the "Вы не выбрали ни одну запись" message, and
        // the dialog stays open for a second try; Cancel then ends it, leaving the list unchanged.
        var answer = answer( "Снять выделение", "OK", "Вы не выбрали ни одну запись", "OK", "Снять выделение", "Отмена" );
        edt( () -> rules.performAction( "new" ) );
        await( answer );
        assertEquals( List.of( "Поиск по адресу" ), chosen() );
    }

    @Test
    public void deleteChosenSearchAfterConfirmation() throws Exception {
        BGTableModel<SearchImplementation> model = field( rules, "tableModel" );
        // "delete" works on the selected row, and its confirmation names that row's title.
        edt( () -> model.setSelectedRow( model.getRows().get( 0 ) ) );
        var yes = answer( "Удалить Поиск по адресу", "Да" );
        edt( () -> rules.performAction( "delete" ) );
        await( yes );
        assertEquals( List.of(), chosen() );
    }
}
