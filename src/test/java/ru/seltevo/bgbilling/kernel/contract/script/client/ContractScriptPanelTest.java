/*
 * Opens a contract card on its parameters tab, selects the scripts section and drives the script
 * editor dialog to add, change and delete an assignment. The dialog is built directly rather than
 * opened from the panel. After each step the panel's table model is read back as script, period
 * and comment. section is public and static, so it can open any section of any card the same way.
 */
package ru.seltevo.bgbilling.kernel.contract.script.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanelContainer;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.common.BGTextArea;

/**
 * Раздел "Скрипты" карточки договора: назначение скрипта, изменение, удаление.
 */
public class ContractScriptPanelTest extends ClientTestBase {

    /**
     * Панель раздела title карточки договора contractId.
     */
    public static Object section( int contractId, String title, String className ) throws Exception {
        // The card is shown first, then its parameters tab is chosen by class name.
        ContractEditor editor = show( edt( () -> new ContractEditor( contractId ) ) );
        ContractPanel_Parameters parameters = (ContractPanel_Parameters)edt( () -> editor.chooseTab( ContractPanel_Parameters.class.getName() ) );
        JList<String> sections = field( parameters, "sections" );
        // The section is selected by its title. Its container is then found by panel class name,
        // get() throws if none matches, and component 0 of that panel is returned.
        edt( () -> sections.setSelectedValue( title, false ) );
        List<ContractPanelContainer> containers = field( parameters, "containers" );
        return edt( () -> ((Container)containers.stream().filter( c -> c.getClassName().equals( className ) ).findFirst().get().getPanel() )
            .getComponent( 0 ) );
    }

    @Test
    public void addEditDeleteScript() throws Exception {
        sql( "INSERT INTO event_script (id, title) VALUES (1401, 'Блокировка'), (1402, 'Уведомления')" );
        int contractId = ContractTestData.contract( "С-1401", "1" );
        ContractScriptPanel panel = (ContractScriptPanel)section( contractId, "Скрипты", ContractScriptPanel.class.getName() );
        BGTableModel<ContractScript> model = field( panel, "tableModel" );

        ContractScriptPanel.ScriptEditorDialog add = panel.new ScriptEditorDialog( "Добавление скрипта", new ContractScript() );
        assertTrue( edt( () -> {
            // doDialogPanel builds the fields that field reads next, and doApply's boolean result
            // is what assertTrue checks.
            add.doDialogPanel();
            ((BGUList<?>)field( add, "scriptList" )).setSelectedId( 1401, false );
            ((BGTextArea)field( add, "comment" )).setText( "по долгу" );
            return add.doApply();
        } ) );
        // The new assignment starts today with no end, so its period renders as today's date
        // followed by a dash.
        String today = TimeUtils.formatDate( new java.util.Date() );
        assertEquals( List.of( "Блокировка " + today + "- по долгу" ), rows( model ) );

        // The edit dialog gets the stored row, so the comment is kept while the script and end
        // date change.
        ContractScriptPanel.ScriptEditorDialog edit = panel.new ScriptEditorDialog( "Редактирование скрипта", model.getRows().get( 0 ) );
        assertTrue( edt( () -> {
            edit.doDialogPanel();
            ((BGUList<?>)field( edit, "scriptList" )).setSelectedId( 1402, false );
            ((BGControlPanelPeriodNoB)field( edit, "periodPanel" )).setDateString2( "31.12.2030" );
            return edit.doApply();
        } ) );
        assertEquals( List.of( "Уведомления " + today + "-31.12.2030 по долгу" ), rows( model ) );

        // The answer is prepared before delete asks for confirmation.
        var yes = answer( "Удалить скрипт?", "Да" );
        edt( () -> {
            model.setSelectedRow( model.getRows().get( 0 ) );
            panel.performAction( "delete" );
        } );
        await( yes );
        assertEquals( List.of(), rows( model ) );
    }

    private static List<String> rows( BGTableModel<ContractScript> model ) throws Exception {
        // One string per row: script, period and comment, separated by spaces.
        return edt( () -> model.getRows().stream().map( s -> s.getScript() + " " + s.getPeriod() + " " + s.getComment() )
            .collect( Collectors.toList() ) );
    }
}
