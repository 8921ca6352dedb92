/*
 * Drives the customer section of the contract editor on the Swing thread and checks what reached
 * the server through customerParameterGet. Private widgets are reached by reflection through field
 * and declared. open shows the editor and selects the section, create presses the create-customer
 * button, and the tests then edit fields, editor dialogs and tables. Modal windows block the
 * calling thread, so they are handled from background futures started before the action that opens
 * them and awaited after it. answer replies to message boxes, and inDialog acts inside a dialog
 * with a given title.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanelContainer;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamBankTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailTableModel;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamPhoneTableModel;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamBankEditorDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamCommonPanel;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamDate;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamEditorData;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamEmailEditorDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamFPanel;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamPanel;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamPhoneEditorDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamTextField;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamUPanel;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Клиент договора в карточке договора: создание, поля и история, контакты, банковские
 * реквизиты, лицевые счета, свойства.
 */
public class CustomerPanelTest extends ClientTestBase {

    /**
     * Раздел "Клиент" вкладки параметров карточки договора.
     */
    private static CustomerPanel open( int contractId ) throws Exception {
        // The editor is shown first, then the parameter tab is chosen, so its list of sections and
        // containers exists when read by reflection.
        ContractEditor editor = show( edt( () -> new ContractEditor( contractId ) ) );
        ContractPanel_Parameters parameters = (ContractPanel_Parameters)edt( () -> editor.chooseTab( ContractPanel_Parameters.class.getName() ) );
        JList<String> sections = field( parameters, "sections" );
        List<ContractPanelContainer> containers = field( parameters, "containers" );
        ContractPanelContainer container = containers.stream().filter( c -> c.getClassName().equals( CustomerPanel.class.getName() ) ).findFirst().get();
        // Section indexes run one ahead of container indexes; selecting the section builds the
        // container's panel, whose first component is the customer panel.
        edt( () -> sections.setSelectedIndex( containers.indexOf( container ) + 1 ) );
        return (CustomerPanel)container.getPanel().getComponent( 0 );
    }

    /**
     * Клиент, созданный кнопкой "Создать клиента"; его панель данных.
     */
    private static CustomerParamPanel create( CustomerPanel panel ) throws Exception {
        edt( () -> panel.performAction( "new" ) );
        // панель данных перестраивается по событию CustomerPanelReinitEvent позже в потоке Swing
        edt( () -> {} );
        return field( panel, "customerParamPanel" );
    }

    private static JSONObject saved( ClientContext context ) throws Exception {
        // Reads the customer parameters of the panel's contract as JSON straight from the server.
        return new JSONObject( context.getPort( CustomerService.class, 0 ).customerParameterGet( context.getContractId() ) );
    }

    private static CustomerParamEditorData data( CustomerParamPanel params, CustomerContactType type ) {
        // Input for the contact and bank editor dialogs; the bank dialog passes a null contact
        // type.
        return new CustomerParamEditorData().setCustomerParamPanel( params ).setContactType( type ).setParameterTitle( "Контакт" )
            .setClientContext( params.getContext() );
    }

    @Test
    public void personCreatedFilledAndHistoryShown() throws Exception {
        CustomerPanel panel = open( ContractTestData.contract( "КП-1", "1" ) );
        CustomerParamFPanel person = field( create( panel ), "customerFParamPanel" );
        CustomerParamTextField lastName = field( person, "lastName" );
        CustomerParamTextField inn = field( person, "inn" );
        CustomerParamDate birthday = field( person, "bDate" );
        edt( () -> {
            lastName.setText( "Иванов" );
            lastName.postActionEvent();
            birthday.setLocalDate( LocalDate.of( 1980, 5, 6 ) );
        } );
        // Registered before the INN is entered, because the invalid value brings up a modal
        // message that has to be confirmed with OK.
        var refused = answer( "Неверное значение поля \"ИНН\"", "OK" );
        edt( () -> {
            inn.setText( "12345" );
            inn.postActionEvent();
        } );
        await( refused );

        // номер паспорта - в редакторе строки таблицы документа
        BGTableModel<?> documents = field( person, "documentParamTableModel" );
        // Finds the document row whose private data field is the passport number.
        Object number = documents.getRows().stream()
            .filter( r -> declared( r.getClass(), r, "data" ) == Customer.CustomerFizDocument.PASSPORT_RF_NUMBER ).findFirst().get();
        // The editor class is nested and not public, so its first declared constructor is opened
        // by reflection; it takes the panel, the title and the row.
        Constructor<?> constructor = Class.forName( CustomerParamFPanel.class.getName() + "$ParamTextEditor" ).getDeclaredConstructors()[0];
        constructor.setAccessible( true );
        BGEditorDialog<?> editor = (BGEditorDialog<?>)constructor.newInstance( person, "Номер", number );
        JTextField text = field( editor, "field" );
        edt( () -> {
            // doDialogPanel builds the dialog's widgets before the text is set, and doApply saves
            // the value.
            editor.doDialogPanel();
            text.setText( "123456" );
            return editor.doApply();
        } );

        JSONObject saved = saved( panel.getContext() );
        // JSONObject.query treats each key as a JSON pointer into the saved object.
        assertEquals( "Иванов", saved.query( Customer.Keys.LAST_NAME.key() ) );
        assertEquals( "1980-05-06", saved.query( Customer.Keys.BIRTHDAY.key() ) );
        // The rejected INN was neither saved nor left in the field.
        assertNull( saved.optQuery( Customer.Keys.INN.key() ) );
        assertEquals( "", inn.getText() );
        assertEquals( "123456", saved.query( Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key() ) );

        StringBuilder shown = new StringBuilder();
        var history = inDialog( "История изменений: Фамилия", d -> {
            // Column 2 of the first history row holds the value, read before the dialog is closed.
            shown.append( find( d, BGUTable.class, t -> true ).getValueAt( 0, 2 ) );
            find( d, AbstractButton.class, b -> "Закрыть".equals( b.getText() ) ).doClick();
        } );
        // The first popup menu item of the last name field opens the history dialog.
        edt( () -> ((JMenuItem)lastName.getComponentPopupMenu().getComponent( 0 )).doClick() );
        await( history );
        assertEquals( "Иванов", shown.toString() );
    }

    @Test
    public void contactsSavedAndBadOnesRefused() throws Exception {
        CustomerParamPanel params = create( open( ContractTestData.contract( "КП-2", "2" ) ) );
        CustomerParamEmailEditorDialog email = new CustomerParamEmailEditorDialog( "Редактор", data( params, CustomerContactType.EMAIL ) );
        ParamEmailTableModel emails = field( email, "tableModel" );
        BGUTable emailTable = field( email, "table" );
        edt( () -> {
            email.doDialogPanel();
            emails.addRow( new ParamEmailData( "", "" ) );
            emailTable.editCellAt( 0, 0 );
            ((JTextField)emailTable.getEditorComponent()).setText( "не адрес" );
        } );
        var badEmail = answer( "Неверный адрес e-mail", "OK" );
        // doApply returns false after the address is refused, and the dialog stays usable for the
        // corrected value.
        assertFalse( edt( email::doApply ) );
        await( badEmail );
        edt( () -> {
            emails.setValueAt( "ivan@example.com", 0, 0 );
            return email.doApply();
        } );

        // The phone dialog is given the number formats from the server, and these decide the
        // 11-digit check and the display format.
        String formats = params.getContext().getWebService( ContractParameterService.class, 0 ).paramPhoneFormats();
        CustomerParamPhoneEditorDialog mobile = new CustomerParamPhoneEditorDialog( "Редактор", data( params, CustomerContactType.MOBILE ), formats );
        ParamPhoneTableModel phones = field( mobile, "tableModel" );
        BGUTable table = field( mobile, "table" );
        edt( () -> {
            mobile.doDialogPanel();
            // A ten-digit number is refused when applied.
            phones.addRow( new ParamPhoneData( "8912345678", "" ) );
        } );
        var badPhone = answer( "Длина номера должна быть 11 цифр", "OK" );
        assertFalse( edt( mobile::doApply ) );
        await( badPhone );
        edt( () -> {
            table.editCellAt( 0, 0 );
            ((JTextField)table.getEditorComponent()).setText( "89123456789" );
            // Column 0 takes the number and column 1 the name; the name is saved as typed, while
            // the number is saved formatted.
            table.editCellAt( 0, 1 );
            ((JTextField)table.getEditorComponent()).setText( "alt 89001112233" );
            return mobile.doApply();
        } );

        JSONObject contact = saved( params.getContext() ).getJSONObject( "customer" ).getJSONObject( "contact" );
        assertEquals( "[{\"name\":\"\",\"value\":\"ivan@example.com\"}]", contact.getJSONArray( "email" ).toString() );
        assertEquals( "8 (912) 345-67-89", contact.getJSONArray( "mobile" ).getJSONObject( 0 ).getString( "value" ) );
        assertEquals( "alt 89001112233", contact.getJSONArray( "mobile" ).getJSONObject( 0 ).getString( "name" ) );
        CustomerParamFPanel person = field( params, "customerFParamPanel" );
        // Class.getDeclaredField only sees fields declared by the given class, so the class that
        // declares contacts is named explicitly.
        List<JTextField> fields = declared( CustomerParamCommonPanel.class, person, "contacts" );
        assertEquals( "8 (912) 345-67-89", fields.get( 0 ).getText() );
    }

    @Test
    public void legalEntityWithBank() throws Exception {
        int contractId = ContractTestData.contract( "КП-3", "3" );
        // With person type 1, creating the customer builds the legal entity panel, and the saved
        // personType is "u".
        sql( "UPDATE contract SET person_type=1 WHERE id=" + contractId );
        CustomerParamPanel params = create( open( contractId ) );
        CustomerParamUPanel company = field( params, "customerUParamPanel" );
        CustomerParamTextField inn = field( company, "inn" );
        edt( () -> {
            inn.setText( "7701234567" );
            inn.postActionEvent();
        } );
        CustomerParamBankEditorDialog bank = new CustomerParamBankEditorDialog( "Редактор", data( params, null ) );
        ParamBankTableModel banks = field( bank, "tableModel" );
        BGUTable table = field( bank, "table" );
        edt( () -> {
            bank.doDialogPanel();
            banks.addRow( new ParamBankData( "b1", "", "Банк", "40702810900000000001", "30101810400000000225" ) );
            // Column 0 of the bank table is the BIK, as the saved "bik" value shows.
            table.editCellAt( 0, 0 );
            ((JTextField)table.getEditorComponent()).setText( "044525225" );
            return bank.doApply();
        } );
        JSONObject saved = saved( params.getContext() );
        assertEquals( "u", saved.getString( "personType" ) );
        assertEquals( "7701234567", saved.getJSONObject( "customer" ).getString( "inn" ) );
        assertEquals( "044525225", saved.getJSONObject( "customer" ).getJSONArray( "bank" ).getJSONObject( 0 ).getString( "bik" ) );
    }

    @Test
    public void accountsAddedMadeCurrentAndDeleted() throws Exception {
        CustomerPanel panel = open( ContractTestData.contract( "КП-4", "4" ) );
        create( panel );
        StringBuilder shown = new StringBuilder();
        // Answers the prompt shown when a new account is added.
        var added = answer( "автоматически сгенерировать", "OK" );
        // Account length 6 makes displayed accounts zero-padded to six digits; the finally block
        // resets it so other tests see the default.
        ClientSetup.getInstance().set( "dbinfo.customer.account.length", "6" );
        var chosen = inDialog( "Лицевой счет", d -> {
            click( d, "Добавить новый лицевой счет" );
            BGUTable table = find( d, BGUTable.class, t -> true );
            shown.append( table.getValueAt( 0, 1 ) );
            table.changeSelection( 0, 0, false, false );
            // A double click (click count 2) on the selected row makes that account current before
            // saving.
            table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1 ) );
            find( d, AbstractButton.class, b -> "Сохранить".equals( b.getText() ) ).doClick();
        } );
        try {
            edt( () -> panel.performAction( "accounts" ) );
        }
        finally {
            ClientSetup.getInstance().set( "dbinfo.customer.account.length", null );
        }
        await( added );
        await( chosen );
        long account = panel.getContext().getCustomerAccount();
        // The current account, padded to six digits, matches the value shown in the first row.
        assertEquals( String.format( "%06d", account ), shown.toString() );

        // Answers come in order. The second account is confirmed. Deleting row 0, the current
        // account, is refused. Deleting row 1 asks about account + 1, the account just added, and
        // is confirmed.
        var answers = answer( "автоматически сгенерировать", "OK", "Удаление запрещено", "OK", "Удалить " + (account + 1) + "?", "Да" );
        var deleted = inDialog( "Лицевой счет", d -> {
            click( d, "Добавить новый лицевой счет" );
            BGUTable table = find( d, BGUTable.class, t -> true );
            for( int row : new int[] { 0, 1 } ) {
                table.changeSelection( row, 1, false, false );
                click( d, "Удалить выбранный лицевой счет" );
            }
            find( d, AbstractButton.class, b -> "Отмена".equals( b.getText() ) ).doClick();
        } );
        edt( () -> panel.performAction( "accounts" ) );
        await( answers );
        await( deleted );
        var accounts = panel.getContext().getPort( CustomerService.class, 0 ).customerAccounts( panel.getContext().getCustomerId() );
        // Only the first account remains, and it is linked to the one contract.
        assertEquals( List.of( account + ":1" ), accounts.stream().map( a -> a.getAccount() + ":" + a.getContractCount() ).toList() );
    }

    @Test
    public void propertiesChangedAndLoginsFromEmails() throws Exception {
        CustomerPanel panel = open( ContractTestData.contract( "КП-5", "5" ) );
        create( panel );
        CustomerService service = panel.getContext().getPort( CustomerService.class, 0 );
        int customerId = panel.getContext().getCustomerId();
        // The e-mail is written through the service, and refresh makes the panel reload it before
        // the properties dialog opens.
        service.customerContactUpdate( customerId, CustomerContactType.EMAIL, "[{\"value\":\"login@example.com\",\"name\":\"\"}]" );
        edt( () -> panel.performAction( "refresh" ) );
        StringBuilder logins = new StringBuilder();
        var changed = inDialog( "Свойства клиента", d -> {
            // The first login offered in the combo box is the stored e-mail.
            logins.append( find( d, BGUComboBox.class, c -> true ).getItemAt( 0 ) );
            find( d, JTabbedPane.class, t -> true ).setSelectedIndex( 1 );
            BGUTable table = find( d, BGUTable.class, t -> true );
            table.changeSelection( 1, 1, false, false );
            table.editCellAt( 1, 1 );
            ((JTextField)table.getEditorComponent()).setText( "VIP" );
            // Stopping the edit commits "VIP" to the table before Save is pressed.
            table.getCellEditor().stopCellEditing();
            find( d, AbstractButton.class, b -> "Сохранить".equals( b.getText() ) ).doClick();
        } );
        edt( () -> panel.performAction( "properties" ) );
        await( changed );
        assertEquals( "login@example.com", logins.toString() );
        // Row 1 of the second tab is the property with key note, titled "Примечание".
        assertEquals( "Примечание=VIP", service.customerPropertyParams( customerId ).stream().filter( p -> p.getKey().equals( "note" ) )
            .map( p -> p.getTitle() + "=" + p.getValue() ).findFirst().get() );
    }

    /**
     * Ждёт показанного диалога с заголовком title и выполняет в нём action на потоке Swing.
     */
    private static CompletableFuture<Void> inDialog( String title, Consumer<JDialog> action ) {
        // Polls the open windows every 100 ms for up to 10 seconds on a pool thread. The action
        // runs on the Swing thread through invokeAndWait and finishes before the future completes;
        // only the first matching dialog is handled.
        return CompletableFuture.runAsync( () -> {
            long end = System.currentTimeMillis() + 10000;
            while( System.currentTimeMillis() < end ) {
                for( Window window : Window.getWindows() ) {
                    if( window instanceof JDialog dialog && dialog.isShowing() && title.equals( dialog.getTitle() ) ) {
                        try {
                            SwingUtilities.invokeAndWait( () -> action.accept( dialog ) );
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
                    // An interrupt ends the wait without an error.
                    return;
                }
            }
            // Timing out fails the future, so await on it fails the test.
            throw new IllegalStateException( "Нет окна " + title );
        } );
    }

    @SuppressWarnings( "unchecked" )
    private static <T> T declared( Class<?> type, Object owner, String name ) {
        try {
            Field field = type.getDeclaredField( name );
            field.setAccessible( true );
            return (T)field.get( owner );
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static void click( Container container, String toolTip ) {
        // Buttons are found by tooltip, because the dialog's action buttons are located that way.
        find( container, AbstractButton.class, b -> toolTip.equals( b.getToolTipText() ) ).doClick();
    }

    /**
     * Depth-first search that tests the component itself before its children, in container order;
     * returns null if nothing matches.
     */
    private static <T extends Component> T find( Component component, Class<T> type, Predicate<T> test ) {
        if( type.isInstance( component ) && test.test( type.cast( component ) ) ) {
            return type.cast( component );
        }
        if( component instanceof Container container ) {
            for( Component child : container.getComponents() ) {
                T found = find( child, type, test );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }
}
