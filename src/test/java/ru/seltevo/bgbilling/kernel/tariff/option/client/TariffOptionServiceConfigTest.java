/*
 * Tests the tariff option setup screen end to end. The test clears existing options, makes sure
 * plan 1 and label 1 exist, fills a new option's editor fields and adds modes through the mode
 * dialog, whose prompts are answered asynchronously. It then saves the option and compares it with
 * what the service returns. A mode changed through the service is put through the screen's edit
 * dialog to show that its settings survive. Finally the test checks that cancelling an edit
 * unlocks the option list, and it deletes the option.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.tariff.option.TariffOptionServiceTest;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.client.list.BGUList;

/**
 * Настройка тарифных опций: опция с планом, меткой, описанием и режимом активации, правка
 * режима, отмена правки, удаление опции.
 */
public class TariffOptionServiceConfigTest extends ClientTestBase {

    @SuppressWarnings( "unchecked" )
    private static <T> T component( Container container, Class<T> type ) {
        for( Component child : container.getComponents() ) {
            Object found = type.isInstance( child ) ? child : child instanceof Container c ? component( c, type ) : null;
            if( found != null ) {
                return (T)found;
            }
        }
        return null;
    }

    @Test
    public void optionCreatedEditedAndDeleted() throws Exception {
        // Emptying tariff_option makes the option created here the only one, which lets get(0)
        // below find it. INSERT IGNORE keeps any existing plan or label with id 1.
        sql( "DELETE FROM tariff_option", "INSERT IGNORE INTO tariff_plan (id, title) VALUES (1, 'Базовый')",
             "INSERT IGNORE INTO contract_label (id, title) VALUES (1, 'VIP')" );
        TariffOptionServiceConfig screen = show( new TariffOptionServiceConfig( new ClientContext( "kernel", 0, 0, "" ) ) );
        TariffOptionServiceConfig.TariffOptionEditor editor = component( screen, TariffOptionServiceConfig.TariffOptionEditor.class );
        BGUList<TariffOption> list = field( screen, "tariffOptionList" );
        BGControlPanelListSelect plans = field( editor, "tariffPlans" );
        assertEquals( "Базовый", edt( () -> plans.getList().getModel().get( 0 ).getTitle() ) );
        edt( () -> {
            screen.performAction( "new" );
            ((BGTextField)field( editor, "titleTF" )).setText( "Турбо" );
            // Plan ids are passed as a string; "1" selects the plan seeded above.
            plans.setListValues( "1" );
            ((ContractLabelTree)field( editor, "contractLabelTree" )).setSelectedIds( List.of( 1 ) );
            ((JTextArea)field( editor, "description" )).setText( "Скорость x2" );
            return null;
        } );
        assertTrue( edt( editor::isShowing ) );
        TariffOptionActivateModesEditor modes = field( editor, "activateModes" );
        // Adds two modes, accepting the defaults of the mode dialog each time.
        for( int i = 0; i < 2; i++ ) {
            var ok = answer( "Стоимость активации тарифной опции (расход):", "OK" );
            edt( () -> modes.performAction( "mode.new" ) );
            await( ok );
        }
        // из двух новых режимов удаляется только выбранный
        edt( () -> {
            ((BGUTable)field( modes, "table" )).setRowSelectionInterval( 0, 0 );
            modes.performAction( "mode.delete" );
            return null;
        } );
        // режим, отклонённый за пустую продолжительность и отменённый, в таблицу не попадает
        var refused = answer( "Не корректное значение продолжительности Активации", "OK" );
        var cancelled = answer( "Стоимость активации тарифной опции (расход):",
                                w -> edt( () -> ((JTextField)find( w, "на" ).getParent().getComponent( 1 )).setText( "" ) ), "OK" )
            .thenCompose( done -> answer( "Стоимость активации тарифной опции (расход):", "Отмена" ) );
        edt( () -> modes.performAction( "mode.new" ) );
        await( refused );
        await( cancelled );
        edt( () -> find( screen, "Сохранить опцию" ).doClick() );

        TariffOptionService service = TariffOptionServiceTest.service();
        // get(0) is the new option because the table was emptied at the start.
        TariffOption saved = service.tariffOptionGet( service.tariffOptionList().get( 0 ).getId() );
        TariffOptionActivateMode mode = saved.getActivateModeList().get( 0 );
        // The remaining mode keeps the dialog's default period rule and charge type 2, titled
        // "Тарифные опции".
        assertEquals( List.of( "Турбо", Set.of( 1 ), Set.of( 1 ), "Скорость x2", 1, "now+_1_month_monthStart-on_1_month", 2, "Тарифные опции" ),
                      List.of( saved.getTitle(), saved.getTariffIdSet(), saved.getContractLabels(), saved.getDescription(), saved.getActivateModeList().size(),
                               mode.getActivatePeriod(), mode.getChargeTypeId(), mode.getChargeTypeTitle() ) );
        assertEquals( 1, edt( () -> list.getModel().getSize() ) );

        // правка режима сохраняет его деактивацию и реактивацию
        mode.setActivatePeriod( "now-end_unlim" );
        mode.setDeactivationMode( 3 );
        mode.setReactivationMode( 1 );
        service.tariffOptionUpdate( saved );
        edt( () -> {
            list.setSelectedIndex( 0 );
            screen.performAction( "edit" );
            ((BGUTable)field( modes, "table" )).setRowSelectionInterval( 0, 0 );
            return null;
        } );
        var ok = answer( "Стоимость активации тарифной опции (расход):", "OK" );
        edt( () -> modes.performAction( "mode.edit" ) );
        await( ok );
        edt( () -> find( screen, "Сохранить опцию" ).doClick() );
        mode = service.tariffOptionGet( saved.getId() ).getActivateModeList().get( 0 );
        assertEquals( List.of( "now-end_unlim", 3, 1 ), List.of( mode.getActivatePeriod(), mode.getDeactivationMode(), mode.getReactivationMode() ) );

        // отмена правки освобождает список опций
        edt( () -> {
            list.setSelectedIndex( 0 );
            screen.performAction( "edit" );
            // Cancel is pressed while the option is in edit mode.
            find( screen, "Отмена" ).doClick();
        } );
        // After the cancel the option list must be enabled again.
        assertTrue( edt( list::isEnabled ) );

        var yes = answer( "Удалить опцию?", "Да" );
        edt( () -> screen.performAction( "delete" ) );
        await( yes );
        // After the confirmed delete the service lists no options.
        assertEquals( List.of(), service.tariffOptionList() );
    }
}
