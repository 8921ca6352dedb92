/*
 * Drives the tariff option section of a contract card on the Swing thread. The test opens the
 * card, picks the parameters tab, selects the section whose container hosts
 * ContractTariffOptionEditor and takes the panel and its table model by reflection. It then runs
 * the activate, deactivate, reactivate and delete actions. Each action opens a modal prompt, so
 * the prompt's answer is registered before the action and awaited after it. The table rows and the
 * contract's charge rows are checked after each step.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanelContainer;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.tariff.option.TariffOptionServiceTest;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Тарифные опции в карточке договора: активация, деактивация, реактивация, история, удаление.
 */
public class ContractTariffOptionEditorTest extends ClientTestBase {

    @Test
    public void activateDeactivateReactivateDelete() throws Exception {
        int cid = ContractTestData.contract( "ТО-1", "1" );
        // деактивация - до конца дня, реактивация разрешена, удаление - оператором с расходом
        int optionId = TariffOptionServiceTest.option( "ТВ+", "now-end_unlim", new int[] { 1, 1, 1, 2 }, "50", Set.of(), Set.of(), Set.of() ).getId();
        // Seeds one closed, past activation. It is not in the current table, where a single row is
        // asserted after activation, but it does show in the history model checked below.
        sql( "INSERT INTO contract_tariff_option (cid, option_id, mode_id, time1, time2) VALUES (" + cid + ", " + optionId + ", 0, '2025-01-01', '2025-02-01')" );

        ContractEditor card = show( edt( () -> new ContractEditor( cid ) ) );
        ContractPanel_Parameters parameters = (ContractPanel_Parameters)edt( () -> card.chooseTab( ContractPanel_Parameters.class.getName() ) );
        List<ContractPanelContainer> containers = field( parameters, "containers" );
        ContractPanelContainer container = containers.stream().filter( c -> c.getClassName().equals( ContractTariffOptionEditor.class.getName() ) ).findFirst().get();
        JList<?> sections = field( parameters, "sections" );
        // The sections list has one more entry than containers ahead of them, so index + 1 selects
        // this container's section. Selecting it is what creates the panel read on the next line.
        edt( () -> sections.setSelectedIndex( containers.indexOf( container ) + 1 ) );
        ContractTariffOptionEditor panel = (ContractTariffOptionEditor)container.getPanel().getComponent( 0 );
        BGTableModel<ContractTariffOption> model = field( panel, "model" );

        // The answer is registered before the action because the action opens a modal prompt;
        // await then waits until the prompt has been answered.
        var ok = answer( "Режим активации:", "OK" );
        edt( () -> panel.performAction( "activate" ) );
        await( ok );
        ContractTariffOption option = model.getRows().get( 0 );
        assertEquals( List.of( "ТВ+", 1 ), List.of( option.getOptionTitle(), model.getRowCount() ) );
        assertNull( option.getTimeTo() );
        // Activation writes the mode's 50 charge for the contract.
        assertEquals( 1, TariffOptionServiceTest.count( "SELECT COUNT(*) FROM contract_charge WHERE cid=? AND sum=50", cid ) );

        var yes = answer( "Вы действительно хотите деактивировать опцию?", "Да" );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "deactivate" );
        } );
        await( yes );
        // Deactivation mode 1 sets a deactivation time on the current row.
        assertNotNull( model.getRows().get( 0 ).getDeactivatedTime() );

        yes = answer( "Вы действительно хотите реактивировать опцию?", "Да" );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "reactivate" );
        } );
        await( yes );
        // Reactivation clears the end time again, because the period rule is unlimited.
        assertNull( model.getRows().get( 0 ).getTimeTo() );

        BGTableModel<ContractTariffOption> history = field( panel, "historyModel" );
        // One current row and one history row.
        assertEquals( List.of( 1, 1 ), List.of( model.getRowCount(), history.getRowCount() ) );
        yes = answer( "Вы действительно хотите удалить опцию?", "Да" );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "option.delete" );
        } );
        await( yes );
        assertEquals( 0, model.getRowCount() );
        // The count has no sum filter, so it shows that the activation charge was removed together
        // with the option.
        assertEquals( 0, TariffOptionServiceTest.count( "SELECT COUNT(*) FROM contract_charge WHERE cid=?", cid ) );
    }
}
