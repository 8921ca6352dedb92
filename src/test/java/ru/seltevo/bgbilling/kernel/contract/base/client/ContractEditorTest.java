/*
 * Tests the contract card against a live server. It covers the parameters tab, each parameter
 * type's editor dialog, a panel from another subsystem hosted inside the tab, the report tab, and
 * deleting a contract with an archive copy. One contract and its editor are created in @BeforeAll
 * and shared, so tests return the editor to the parameters tab and to the first section when they
 * finish. Dialogs are built directly, their apply methods are called on the event thread, and the
 * saved value is read back from the parameters table model. Deletion uses a second contract with
 * linked rows and checks the archive table directly.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.client.AddressHouseAddNewDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamAddressEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEmailEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamMultiListEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.param.client.ParamEmailTableModel;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.common.BGControlPanelListSelect;

/**
 * Карточка договора: вкладка параметров с диалогами параметров, панели договора в ней, отчёт и
 * удаление договора.
 */
public class ContractEditorTest extends ClientTestBase {

    private static int contractId;
    private static ContractEditor editor;
    private static ContractPanel_Parameters parameters;

    /**
     * Панель договора другой подсистемы: запоминает договор своего контекста.
     */
    public static class BoundPanel extends BGUPanel {

        /**
         * Package-visible so the test can read what the refresh action stored.
         */
        int contractId;

        @Override
        protected void initActions() {
            // The refresh action copies the contract id from the panel's context, which shows
            // whether the hosting tab passed its contract on.
            new BGActionRefresh( this, e -> contractId = getContext().getContractId() );
        }
    }

    @BeforeAll
    public static void open() throws Exception {
        contractId = ContractTestData.contract( "К-200", "3" );
        // Must come before the editor is created; otherwise its section list would not contain
        // this panel.
        ContractPanel_Parameters.addPanel( "Тестовая панель", BoundPanel.class.getName() );
        editor = show( edt( () -> new ContractEditor( contractId ) ) );
        parameters = (ContractPanel_Parameters)edt( () -> editor.chooseTab( ContractPanel_Parameters.class.getName() ) );
    }

    /**
     * Finds the table row with this parameter id and returns the text it shows; get() throws if
     * the row is missing.
     */
    private static String value( int parameterId ) throws Exception {
        BGTableModel<ContractParameter> model = field( parameters, "model" );
        return edt( () -> model.getRows().stream().filter( p -> p.getId() == parameterId ).findFirst().get().getValue() );
    }

    /**
     * Editor data for a contract parameter of the shared contract. Every dialog built from it
     * saves to that contract.
     */
    private static ContractParamEditorData data( int parameterId ) {
        return new ContractParamEditorData( parameters.getContext(), contractId, parameterId, "Параметр",
                                            ContractParamEditorData.EntityType.CONTRACT_PARAMETER );
    }

    @Test
    public void cardShowsContractAndParameters() throws Exception {
        assertEquals( "К-200", editor.getContractTitle() );
        assertEquals( "Примечание К-200", value( ContractTestData.NOTE ) );
        JTextArea report = field( edt( () -> editor.chooseTab( ContractPanel_Report.class.getName() ) ), "report" );
        assertTrue( report.getText().contains( "Договор: К-200" ) && report.getText().contains( "Примечание: Примечание К-200" ),
                    report.getText() );
        // Switches back so the other tests that use the shared editor find the parameters tab
        // selected.
        edt( () -> editor.chooseTab( ContractPanel_Parameters.class.getName() ) );
    }

    @Test
    public void editOpensDialogOfParameterType() throws Exception {
        BGTableModel<ContractParameter> model = field( parameters, "model" );
        // CONNECTION is a list-type parameter, so editItem should open the list dialog, which is
        // then cancelled with Отмена.
        edt( () -> model.setSelectedRow( model.getRows().stream().filter( p -> p.getId() == ContractTestData.CONNECTION ).findFirst().get() ) );
        var cancel = answer( "Значение справочника", "Отмена" );
        edt( () -> parameters.editItem() );
        await( cancel );
    }

    @Test
    public void listAndMultiListSaved() throws Exception {
        ContractParamListEditorDialog list = new ContractParamListEditorDialog( "Список", data( ContractTestData.CONNECTION ) );
        edt( () -> {
            list.doDialogPanel();
            BGUList<BGUListItem> values = field( list, "valuesList" );
            // значения идут по названию после "не указано"
            values.setSelectedIndex( 1 );
            return list.doApply();
        } );
        assertEquals( "Медь", value( ContractTestData.CONNECTION ) );

        ContractParamMultiListEditorDialog multi = new ContractParamMultiListEditorDialog( "Мультисписок", data( ContractTestData.SERVICES ) );
        edt( () -> {
            multi.doDialogPanel();
            BGControlPanelListSelect values = field( multi, "valuesList" );
            // Ids 3 and 4 are Интернет and ТВ, and the table shows the chosen titles joined with
            // "; ".
            values.setListValues( "3,4" );
            return multi.doApply();
        } );
        assertEquals( "Интернет; ТВ", value( ContractTestData.SERVICES ) );
    }

    @Test
    public void emailSavedAndBadAddressRefused() throws Exception {
        ContractParamEmailEditorDialog dialog = new ContractParamEmailEditorDialog( "E-mail", data( ContractTestData.EMAIL ) );
        ParamEmailTableModel table = field( dialog, "tableModel" );
        BGUTable cells = field( dialog, "table" );
        edt( () -> {
            dialog.doDialogPanel();
            // An invalid address typed into an open cell editor must be refused when the dialog is
            // applied.
            cells.editCellAt( 0, 0 );
            ((JTextField)cells.getEditorComponent()).setText( "не адрес" );
        } );
        var ok = answer( "Неверный адрес e-mail", "OK" );
        assertFalse( edt( dialog::doApply ) );
        await( ok );
        edt( () -> {
            table.setValueAt( "ivan@example.com", 0, 0 );
            table.setValueAt( "Иван", 0, 1 );
            return dialog.doApply();
        } );
        assertEquals( "Иван <ivan@example.com>", value( ContractTestData.EMAIL ) );
    }

    @Test
    public void addressWithNewHouse() throws Exception {
        ContractParamAddressEditorDialog dialog = new ContractParamAddressEditorDialog( "Адрес", data( ContractTestData.ADDRESS ) );
        AddressHouseAddNewDialog houseDialog = new AddressHouseAddNewDialog( "Новый дом", dialog, parameters.getContext() );
        BGUComboBox<IdTitle> city = field( houseDialog, "city" );
        BGUComboBox<IdTitle> street = field( houseDialog, "street" );
        edt( () -> {
            dialog.doDialogPanel();
            houseDialog.doDialogPanel();
            // The final assertion expects Тестоград and Ленина, so index 1 of each combo must
            // select them.
            city.setSelectedIndex( 1 );
            street.setSelectedIndex( 1 );
        } );
        var refused = answer( "Не введено обязательное поле: дом", "OK" );
        // The house field is still empty, so apply is refused with a required-field message.
        assertFalse( edt( houseDialog::doApply ) );
        await( refused );

        JTextField house = field( houseDialog, "house" );
        // диалог нового дома, открытый кнопкой "Новый дом..." диалога адреса
        Field opened = ContractParamAddressEditorDialog.class.getDeclaredField( "houseDialog" );
        opened.setAccessible( true );
        opened.set( dialog, houseDialog );
        edt( () -> {
            house.setText( "9/2" );
            return houseDialog.doApply();
        } );
        BGUComboBox<IdTitle> houses = field( dialog, "house" );
        // The new house must be selected in the address dialog's house combo.
        assertEquals( "9/2", edt( () -> houses.getSelectedItem().getTitle() ) );
        assertTrue( edt( dialog::doApply ) );
        // The flat, 3, is kept from the contract's existing address, and the new house appears as
        // "д. 9/2".
        assertEquals( "Тестоград, Ленина, д. 9/2, кв. 3", value( ContractTestData.ADDRESS ) );
    }

    @Test
    public void boundPanelGetsContract() throws Exception {
        JList<String> sections = field( parameters, "sections" );
        List<ContractPanelContainer> containers = field( parameters, "containers" );
        ContractPanelContainer bound = containers.stream().filter( c -> c.getClassName().equals( BoundPanel.class.getName() ) ).findFirst().get();
        // The sections list has one entry before the containers, hence the +1; index 0 is
        // reselected at the end.
        edt( () -> sections.setSelectedIndex( containers.indexOf( bound ) + 1 ) );
        ContractPanel host = edt( () -> bound.getPanel() );
        // The bound panel sits as the first component of its host panel.
        assertEquals( contractId, ((BoundPanel)host.getComponent( 0 )).contractId );
        edt( () -> sections.setSelectedIndex( 0 ) );
    }

    @Test
    public void deleteWithArchiveCopy() throws Exception {
        int deleted = ContractTestData.contract( "К-201", "4" );
        // Links the contract to a customer, a label, a tariff with a variable, a personal tariff
        // tree with a node, and an object with a status, so that deletion has related rows to
        // clear.
        sql( "INSERT INTO customer_link (contract_id, customer_id, date1) VALUES (" + deleted + ", 1, NOW())",
             "INSERT INTO contract_label_link (cid, label_id) VALUES (" + deleted + ", 1)",
             "INSERT INTO contract_tariff (id, cid, tariff_plan_id) VALUES (201, " + deleted + ", 1)",
             "INSERT INTO contract_tariff_var (contract_tariff_id, var_id, value) VALUES (201, 1, '1')",
             "INSERT INTO tariff_tree (id) VALUES (201)", "INSERT INTO tariff_tree_node (tree_id, title) VALUES (201, 'узел')",
             "INSERT INTO personal_tariff (cid, title, tree_id) VALUES (" + deleted + ", 'Свой', 201)",
             "INSERT INTO contract_object (id, cid, type_id, title) VALUES (201, " + deleted + ", 1, 'Точка')",
             "INSERT INTO contract_object_status (object_id, status_id, date1) VALUES (201, 0, '2026-01-01')" );
        ContractEditor other = show( edt( () -> new ContractEditor( deleted ) ) );
        // Three dialogs in order: confirm the deletion, agree to keep an archive copy, and accept
        // the folder prompt with OK.
        var answers = answer( "Удалить К-201?", "Да", "Сохранить копию договора в архиве?", "Да", "Папка архива:", "OK" );
        edt( () -> ((ContractPanel_Parameters)other.chooseTab( ContractPanel_Parameters.class.getName() )).deleteItem() );
        await( answers );
        // After deletion the service no longer finds the contract.
        assertNull( other.getContext().getPort( ContractService.class, 0 ).contractGet( deleted ) );
        // One archive row must exist for the contract, and the summed count of related rows still
        // left in the listed tables must be zero.
        try( Connection con = Setup.getSetup().getDBConnection();
             ResultSet rs = con.createStatement().executeQuery( "SELECT folder, (SELECT COUNT(*) FROM customer_link WHERE contract_id=" + deleted
                                                                + ") + (SELECT COUNT(*) FROM contract_label_link WHERE cid=" + deleted
                                                                + ") + (SELECT COUNT(*) FROM contract_tariff_var WHERE contract_tariff_id=201)"
                                                                + " + (SELECT COUNT(*) FROM tariff_tree WHERE id=201) + (SELECT COUNT(*) FROM tariff_tree_node WHERE tree_id=201)"
                                                                + " + (SELECT COUNT(*) FROM contract_object_status WHERE object_id=201)"
                                                                + " FROM contract_archive WHERE cid=" + deleted ) ) {
            assertTrue( rs.next() );
            // Accepting the folder prompt with OK stores the copy in the folder "Удалённые
            // договоры".
            assertEquals( "Удалённые договоры", rs.getString( 1 ) );
            assertEquals( 0, rs.getInt( 2 ) );
        }
    }
}
