/*
 * Creates contract К-300 with flat 77 and opens the main frame once, keeping its screen tab pane
 * and the contract menu (index 3) in static fields for both tests. The first test opens search
 * from menu item 0 and turns on the address filter in the database while the panel is open, then
 * reloads the panel. It types a street and house by sending synthetic key releases to the combo
 * editors, and opens the single match. The second test opens a card by number through item 1,
 * whose modal input dialog is answered from a background task by enter.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.common.BGComboBoxWithSearch;

/**
 * Поиск договоров из меню: фильтр по адресу, открытие найденного договора и договора по номеру.
 */
public class ContractSearchTest extends ClientTestBase {

    private static int contractId;
    private static JTabbedPane tabs;
    private static JMenu menu;

    @BeforeAll
    public static void open() throws Exception {
        contractId = ContractTestData.contract( "К-300", "77" );
        // Removes the saved address filter so the panel opens without it. The test adds it back
        // later to check that a reload picks it up.
        sql( "DELETE FROM contract_search_selected WHERE module_id=0 AND class='" + ContractFilter_Address.class.getName() + "'" );
        edt( () -> {
            BGClient.createFrame().setVisible( true );
            tabs = (JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 );
            menu = BGClient.getFrame().getJMenuBar().getMenu( 3 );
        } );
    }

    /**
     * Набирает text в поле списка с поиском и отпускает клавишу key.
     */
    private static void type( BGComboBoxWithSearch combo, String text, int key ) throws Exception {
        // The combo's editor text field gets the text and then a KEY_RELEASED event. The key char
        // is a newline for Enter and otherwise the last typed character, e.g. Лен with VK_N sends
        // н.
        JTextField editor = (JTextField)combo.getEditor().getEditorComponent();
        edt( () -> {
            editor.setText( text );
            editor.dispatchEvent( new KeyEvent( editor, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, key,
                                                key == KeyEvent.VK_ENTER ? '\n' : text.charAt( text.length() - 1 ) ) );
        } );
    }

    @Test
    public void findByAddressAndOpenCard() throws Exception {
        ContractSearchPanel search = edt( () -> {
            menu.getItem( 0 ).doClick();
            return (ContractSearchPanel)tabs.getSelectedComponent();
        } );
        // поиск выбран в настройке, когда панель поиска уже открыта: виден после "Обновить"
        sql( "INSERT INTO contract_search_selected (module_id, class) VALUES (0, '" + ContractFilter_Address.class.getName() + "')" );
        // trySetData reloads the panel so the newly selected filter appears.
        edt( search::trySetData );
        JTabbedPane filters = field( search, "filters" );
        // A width over 100 shows the filter tabs were laid out, not left at zero size.
        assertTrue( edt( filters::getWidth ) > 100 );
        ContractFilter_Address filter = (ContractFilter_Address)edt( () -> filters.getComponentAt( 0 ) );

        // Typing a prefix fills the street list with matches, and the first is expected to be
        // Ленина (Тестоград).
        type( filter.street, "Лен", KeyEvent.VK_N );
        assertEquals( "Ленина (Тестоград)", edt( () -> String.valueOf( filter.street.getItemAt( 0 ) ) ) );
        edt( () -> filter.street.setSelectedIndex( 0 ) );
        // Enter with the full item text confirms the street. The house is typed and confirmed the
        // same way.
        type( filter.street, "Ленина (Тестоград)", KeyEvent.VK_ENTER );
        type( filter.house, "5", KeyEvent.VK_5 );
        type( filter.house, "5", KeyEvent.VK_ENTER );
        edt( () -> {
            filter.flat_TF.setText( "77" );
            find( filter, "Найти" ).doClick();
        } );

        BGTableModel<ContractSearchPanel.FoundContract> model = field( search, "model" );
        // Rows are joined with "; ", so any second match would break the equality; get() throws if
        // nothing was found.
        assertEquals( "К-300 Тестоград, Ленина, д. 5, кв. 77",
                      edt( () -> model.getRows().stream().map( c -> c.getTitle() + " " + c.getAddress() ).reduce( ( a, b ) -> a + "; " + b ).get() ) );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            find( search, "Открыть" ).doClick();
        } );
        // Card tabs are identified as contract_ followed by the contract id.
        assertEquals( "contract_" + contractId, edt( () -> ((BGTabPanel)tabs.getSelectedComponent()).getTabId() ) );
    }

    @Test
    public void openCardByNumber() throws Exception {
        // Started before the click because menu item 1 opens a modal input dialog.
        CompletableFuture<Void> input = CompletableFuture.runAsync( () -> enter( "Номер договора:", "К-300" ) );
        edt( () -> menu.getItem( 1 ).doClick() );
        await( input );
        assertEquals( "К-300", edt( () -> ((ContractEditor)tabs.getSelectedComponent()).getContractTitle() ) );
    }

    /**
     * Ждёт окна с текстом label, вводит value в его поле и нажимает "OK".
     */
    private static void enter( String label, String value ) {
        // Polls for up to 10 seconds, every 100 ms, for any showing window with a showing text
        // field and an OK button. label only names the window in the failure message.
        long end = System.currentTimeMillis() + 10000;
        while( System.currentTimeMillis() < end ) {
            for( Window window : Window.getWindows() ) {
                JTextField field = window.isShowing() ? textField( window ) : null;
                if( field != null && find( window, "OK" ) != null ) {
                    try {
                        // invokeAndWait runs the edit and the click on the event thread and waits
                        // for them; a failure is rethrown unchecked.
                        SwingUtilities.invokeAndWait( () -> {
                            field.setText( value );
                            find( window, "OK" ).doClick();
                        } );
                    }
                    catch( Exception e ) {
                        throw new IllegalStateException( e );
                    }
                    return;
                }
            }
            try {
                Thread.sleep( 100 );
            }
            catch( InterruptedException e ) {
                // On interrupt it returns without entering anything.
                return;
            }
        }
        throw new IllegalStateException( "Нет окна \"" + label + "\"" );
    }

    private static JTextField textField( Component component ) {
        // Returns the first showing JTextField found depth-first, or null.
        if( component instanceof JTextField field && field.isShowing() ) {
            return field;
        }
        if( component instanceof Container container ) {
            for( Component child : container.getComponents() ) {
                JTextField found = textField( child );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }
}
