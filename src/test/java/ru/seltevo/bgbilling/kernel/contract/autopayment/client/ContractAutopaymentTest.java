/*
 * Drives the contract card's autopayment section from end to end against a live server and
 * database. The test covers allowing autopayment, the history of state changes, a mode row
 * inserted directly into the database and shown after refresh, manual payments, and switching the
 * mode off. Private widgets are reached through the field helper. Every modal dialog is answered
 * by registering its expected text and button before the click that raises it, then awaiting it.
 * The payments helper reads contract_payment directly to check what the server stored.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.bgbilling.kernel.contract.script.client.ContractScriptPanelTest;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Раздел "Автоплатеж" карточки договора: разрешение с историей, текущий режим, ручной автоплатеж,
 * выключение.
 */
public class ContractAutopaymentTest extends ClientTestBase {

    @Test
    public void allowModePayAndSwitchOff() throws Exception {
        // A fresh contract, so autopayment starts in its default forbidden state.
        int contractId = ContractTestData.contract( "А-1401", "1" );
        ContractAutopaymentTabPanel tab = (ContractAutopaymentTabPanel)ContractScriptPanelTest.section( contractId, "Автоплатеж",
                                                                                                       ContractAutopaymentTabPanel.class.getName() );
        ContractAutopaymentPanel allow = field( tab, "autopaymentPanel" );
        ContractAutopaymentCurrentModePanel mode = field( tab, "currentModePanel" );
        JTextField state = field( allow, "stateTextField" );
        assertEquals( "ЗАПРЕЩЕН", edt( () -> state.getText() ) );
        // ручной автоплатеж по запрещённому автоплатежу сервер отвергает
        ContractAutopaymentService service = new ClientContext( "kernel", 0, contractId, "" ).getPort( ContractAutopaymentService.class );
        // Called straight through the service port, with no dialog involved, so the refusal comes
        // from the server.
        assertThrows( BGException.class, () -> service.doManualAutopayment( contractId, BigDecimal.TEN ) );

        // Registered before the click because the confirmation is modal; await then waits until it
        // has been answered.
        var yes = answer( "Изменить состояние?", "Да" );
        edt( () -> find( allow, "РАЗРЕШИТЬ" ).doClick() );
        await( yes );
        assertEquals( "РАЗРЕШЕН", edt( () -> state.getText() ) );
        edt( () -> find( allow, "История изменения состояния..." ).doClick() );
        BGTableModel<ContractAutopayment> log = field( allow, "logTableModel" );
        // One history row. The from-user is the administrator and the to-user name is empty, which
        // leaves the trailing space.
        assertEquals( List.of( "Администратор " ), edt( () -> log.getRows().stream().map( r -> r.getUserFromName() + " " + r.getUserToName() )
            .collect( Collectors.toList() ) ) );

        // Mode 3 with its settings stored as key=value lines. The time 2026-01-02 10:00:00 is
        // shown below as "02.01.2026 10:00:00".
        sql( "INSERT INTO contract_autopayment_mode (cid, mode, data, date) VALUES (" + contractId + ", 3,"
             + " 'autopayment.mode.auto.limit=10\nautopayment.mode.auto.sum=500\nautopayment.mode.week.day=1', '2026-01-02 10:00:00')" );
        edt( () -> tab.performAction( "refresh" ) );
        assertEquals( "автоматический 02.01.2026 10:00:00", edt( () -> ((JTextField)field( mode, "modeTextField" )).getText() + " "
                                                                        + ((JTextField)field( mode, "activeTextField" )).getText() ) );
        BGTableModel<String> parameters = field( mode, "modeParameterTableModel" );
        // The limit and sum keys appear under their display names, while week.day is not listed in
        // the table.
        assertEquals( List.of( "Порог баланса=10", "Сумма=500" ), edt( () -> IntStream.range( 0, parameters.getRowCount() )
            .mapToObj( r -> parameters.getValueAt( r, 0 ) + "=" + parameters.getValueAt( r, 1 ) ).collect( Collectors.toList() ) ) );

        // пустая и нулевая сумма отвергаются, 250 - платёж по договору
        JPanel manual = field( mode, "manualAutopaymentPanel" );
        // The second component of the manual panel is taken as the sum field.
        JTextField sum = (JTextField)manual.getComponent( 1 );
        // Four dialogs come from three clicks. The empty value gives a NumberFormatException
        // message. "0" is confirmed with Да and then refused as not greater than zero. "250" is
        // confirmed with Да.
        var refused = answer( "NumberFormatException", "OK", "Подтвердите Автоплатеж", "Да", "больше нуля", "OK", "Подтвердите Автоплатеж", "Да" );
        for( String value : new String[] { "", "0", "250" } ) {
            edt( () -> {
                sum.setText( value );
                find( manual, "Оплатить" ).doClick();
            } );
        }
        await( refused );
        // Only the 250 payment was stored, with a scale of two, and it carries the manual
        // autopayment comment.
        assertEquals( "250.00 Ручной автоплатеж", payments( contractId ) );

        var off = answer( "Отключить автоплатеж?", "Да" );
        edt( () -> find( mode, "выключить" ).doClick() );
        await( off );
        // Switching off shows "выключен" and hides the manual payment panel.
        assertEquals( "выключен false", edt( () -> ((JTextField)field( mode, "modeTextField" )).getText() + " " + manual.isVisible() ) );
    }

    /**
     * Row texts are joined with no separator, so an exact match also proves there is exactly one
     * payment row.
     */
    private static String payments( int contractId ) throws Exception {
        try( Connection con = Setup.getSetup().getDBConnection();
             ResultSet rs = con.createStatement().executeQuery( "SELECT sum, comment FROM contract_payment WHERE cid=" + contractId ) ) {
            StringBuilder result = new StringBuilder();
            while( rs.next() ) {
                result.append( rs.getBigDecimal( 1 ) ).append( " " ).append( rs.getString( 2 ) );
            }
            return result.toString();
        }
    }
}
