/*
 * Seeds four contracts once and checks the status monitor at two levels. search calls the service
 * with a fixed default argument array that each call patches by position. That lets one test check
 * many filters, sorts and a page against balances derived from the seeded payments and charges.
 * The second test drives the monitor panel: it selects the label and lists all modes, checks that
 * the filter fields are fully visible, and changes М-2's status after confirmation. It then
 * exports the table to a CSV file and opens М-1 by double click.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import seltevo.billing.module.common.BGSelectFilePanel;

/**
 * Монитор статусов: поиск по фильтрам, смена статуса, выгрузка в CSV, открытие договора.
 */
public class ContractStatusMonitorTest extends ClientTestBase {

    /**
     * LABEL is the required label, EXCLUDED the label that removes a contract, and NONE the empty
     * service set.
     */
    private static final Set<Integer> LABEL = Set.of( 1401 ), EXCLUDED = Set.of( 1402 ), NONE = Set.of();

    /**
     * М-1: сальдо -50 (на начало месяца -200), лимит -100, статус 1 с 2025 г., наработка 50;
     * М-2: +50, лимит 100, статус 0 с сегодня; М-3 - с исключённой меткой; М-4 - субдоговор М-1 с
     * независимым балансом, -10.
     */
    @BeforeAll
    public static void data() throws Exception {
        // Balances are payments minus charges: М-1 is 100 + 150 - 300 = -50, and without today's
        // payment 100 - 300 = -200. М-2 is +50, М-3 is -30 and М-4 is -10. closesumma holds the
        // limit, and last month's service amount of 50 belongs to М-1.
        sql( "INSERT INTO contract (id, title, comment, closesumma) VALUES (1401, 'М-1', 'первый', -100), (1402, 'М-2', 'второй', 100),"
             + " (1403, 'М-3', '', 0)",
             "INSERT INTO contract (id, title, super_cid, sub_mode) VALUES (1404, 'М-4', 1401, 1)",
             "INSERT INTO contract_label (id, title) VALUES (1401, 'Мон'), (1402, 'Искл')",
             "INSERT INTO contract_label_link (cid, label_id) VALUES (1401, 1401), (1402, 1401), (1403, 1401), (1403, 1402), (1404, 1401)",
             "INSERT INTO contract_payment (cid, date, type_id, sum) VALUES (1401, '2025-01-15', 0, 100), (1401, CURDATE(), 0, 150),"
             + " (1402, '2025-01-15', 0, 50)",
             "INSERT INTO contract_charge (cid, date, type_id, sum) VALUES (1401, '2025-01-15', 0, 300), (1403, '2025-01-15', 0, 30),"
             + " (1404, '2025-01-15', 0, 10)",
             "INSERT INTO contract_status (cid, status, date1) VALUES (1401, 1, '2025-01-01'), (1402, 0, CURDATE())",
             "INSERT INTO service (id, mid, title) VALUES (1401, 1, 'Трафик')",
             "INSERT INTO contract_service_account (cid, sid, year, month, amount) VALUES (1401, 1401, YEAR(CURDATE() - INTERVAL 1 MONTH),"
             + " MONTH(CURDATE() - INTERVAL 1 MONTH), 50)" );
    }

    /**
     * Поиск по договорам с меткой 1401 без метки 1402, все режимы, по коду; changes - пары (номер
     * аргумента, значение).
     */
    @SuppressWarnings( "unchecked" )
    private static SearchResult<MonitorStatusResult> search( Object... changes ) throws Exception {
        // Defaults by position. The tests change 0 (credit or debit), 1 and 2 (time in status and
        // its unit), 3 and 4 (required and excluded labels), 5 (statuses), 6 and 7 (balance from
        // and to), and 8 (sort). They also change 9 (sub-contracts), 10 (page), 11 and 12 (balance
        // above usage), 13 and 14 (services and usage), 15 and 16 (limit today and at month
        // start).
        Object[] a = { -1, 0, "day", LABEL, EXCLUDED, "", "", "", "", 0, new Page( 1, 0 ), 0, BigDecimal.ZERO, NONE, -1f, 0, 0 };
        // changes is read in pairs, e.g. search(8, "saldo") sets a[8]. An odd count throws, and a
        // value of the wrong type fails at the cast below.
        for( int i = 0; i < changes.length; i += 2 ) {
            a[(Integer)changes[i]] = changes[i + 1];
        }
        return new ClientContext( "kernel", 0, 0, "" ).getPort( ContractStatusService.class ).contractSearch( (Integer)a[0], (Integer)a[1],
            (String)a[2], (Set<Integer>)a[3], (Set<Integer>)a[4], (String)a[5], (String)a[6], (String)a[7], (String)a[8], (Integer)a[9], (Page)a[10],
            (Integer)a[11], (BigDecimal)a[12], (Set<Integer>)a[13], (Float)a[14], (Integer)a[15], (Integer)a[16] );
    }

    private static List<String> titles( Object... changes ) throws Exception {
        return search( changes ).getList().stream().map( MonitorStatusResult::getContractTitle ).collect( Collectors.toList() );
    }

    @Test
    public void searchRules() throws Exception {
        // The default filters are label 1401 without 1402, so М-3 is out and sub-contract М-4 is
        // not listed. Sorted by balance, -50 comes before +50.
        SearchResult<MonitorStatusResult> result = search( 8, "saldo" );
        assertEquals( List.of( "М-1", "М-2" ), result.getList().stream().map( MonitorStatusResult::getContractTitle ).collect( Collectors.toList() ) );
        MonitorStatusResult first = result.getList().get( 0 );
        // The empty end date leaves two spaces before the balance.
        assertEquals( "первый в отключении 01.01.2025  -50.00", first.getContractComment() + " " + first.getStatus() + " " + first.getStatusDate()
                                                               + " " + first.getStatusDateTo() + " " + first.getSaldo() );
        // субдоговор с независимым балансом, кредит и дебет, статусы, время в статусе, сальдо от/до
        assertEquals( List.of( "М-1", "М-4", "М-2" ), titles( 8, "saldo", 9, 1 ) );
        // Negative balances only, with the exclusion dropped: М-1 at -50 and М-3 at -30. The value
        // 1 instead gives М-2 at +50.
        assertEquals( List.of( "М-1", "М-3" ), titles( 0, 0, 4, null ) );
        assertEquals( List.of( "М-2" ), titles( 0, 1 ) );
        // Only М-1 has status 1.
        assertEquals( List.of( "М-1" ), titles( 5, "1,2" ) );
        // One month or more in the status matches only М-1, since М-2's status starts today.
        assertEquals( List.of( "М-1" ), titles( 1, 1, 2, "month" ) );
        // The range -40 to 60 holds М-2's +50 but not М-1's -50.
        assertEquals( List.of( "М-2" ), titles( 6, "-40", 7, "60" ) );
        // наработка по услугам, сальдо больше наработки, лимит на сегодня и на начало месяца
        assertEquals( List.of( "М-2" ), titles( 13, Set.of( 1401 ), 14, 40f ) );
        assertEquals( List.of( "М-2" ), titles( 11, 2, 12, BigDecimal.TEN ) );
        // Below the limit today: М-2 (50 < 100) matches, while М-1's -50 is above -100. At month
        // start М-1's -200 is also below -100, so both match.
        assertEquals( List.of( "М-2" ), titles( 15, 1 ) );
        assertEquals( List.of( "М-1", "М-2" ), titles( 16, 1 ) );
        // вторая страница по одному договору по номеру договора
        result = search( 8, "contract.title", 9, 1, 10, new Page( 2, 1 ) );
        assertEquals( "М-2 3", result.getList().get( 0 ).getContractTitle() + " " + result.getPage().getRecordCount() );
    }

    @Test
    public void showChangeStatusSaveAndOpen() throws Exception {
        ContractStatusMonitorPanel panel = (ContractStatusMonitorPanel)edt( () -> {
            // Reuses the frame when another test has already shown it.
            if( BGClient.getFrame() == null || !BGClient.getFrame().isShowing() ) {
                BGClient.createFrame().setVisible( true );
            }
            JMenu menu = BGClient.getFrame().getJMenuBar().getMenu( 3 );
            IntStream.range( 0, menu.getItemCount() ).mapToObj( menu::getItem ).filter( i -> i != null && i.getText().equals( "Монитор статусов" ) )
                .findFirst().get().doClick();
            return ((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getSelectedComponent();
        } );
        ContractLabelTree labels = field( panel, "groupTree" );
        BGTableModel<MonitorStatusResult> model = field( panel, "tableModel" );
        edt( () -> {
            panel.performAction( "refresh" );
            // Only visible tree rows are scanned for the node titled Мон, and its id is then
            // selected.
            IntStream.range( 0, labels.getRowCount() ).mapToObj( r -> labels.getPathForRow( r ).getLastPathComponent() )
                .filter( n -> n.toString().equals( "Мон" ) ).forEach( n -> labels.setSelectedIds( List.of( ((ContractLabelTreeItem)n).getId() ) ) );
            ((javax.swing.JRadioButton)field( panel, "modeAll" )).setSelected( true );
            find( panel, "Вывести" ).doClick();
            return null;
        } );
        assertEquals( List.of( "М-1", "М-2", "М-3" ), edt( () -> model.getRows().stream().map( MonitorStatusResult::getContractTitle )
            .collect( Collectors.toList() ) ) );
        // в окне по умолчанию список статусов, флажок и поля фильтра видны целиком
        for( String name : List.of( "statusList", "subContract", "statusPeriodTf", "statusPeriodUnit", "saldoToTf", "saldoTf", "saldoMonths" ) ) {
            JComponent c = field( panel, name );
            // Each component's visible rectangle must be at least its preferred size, and at least
            // 40 px wide. name labels the one that fails.
            assertTrue( edt( () -> c.getVisibleRect().width >= Math.max( 40, c.getPreferredSize().width )
                                   && c.getVisibleRect().height >= c.getPreferredSize().height ), name );
        }

        // смена статуса выделенного договора М-2 на "отключен" с сегодня
        StatusControlPanel control = field( panel, "statusControl" );
        var yes = answer( "Поменять статус договоров?", "Да" );
        edt( () -> {
            // Row 1 is М-2, and status index 2 is the status read back as отключен.
            model.setSelectedRow( model.getRows().get( 1 ) );
            ((BGUComboBox<?>)field( control, "status" )).setSelectedIndex( 2 );
            control.getOkButton().doClick();
            return null;
        } );
        await( yes );
        assertEquals( "отключен", edt( () -> model.getRows().get( 1 ).getStatus() ) );

        File file = File.createTempFile( "monitor", ".csv" );
        BGSelectFilePanel filePanel = field( panel, "selectFilePanel" );
        // The private selectedFile is set by reflection so no file chooser opens.
        java.lang.reflect.Field selected = BGSelectFilePanel.class.getDeclaredField( "selectedFile" );
        selected.setAccessible( true );
        selected.set( filePanel, file );
        var saved = answer( "Выгрузка завершена.", "OK" );
        edt( () -> find( panel, "Сохранить" ).doClick() );
        await( saved );
        // Line index 1 is М-2's row: quoted fields joined by semicolons, holding id, title,
        // comment, status, start date, an empty end date and the balance.
        assertEquals( "\"1402\";\"М-2\";\"второй\";\"отключен\";\"" + model.getRows().get( 1 ).getStatusDate() + "\";\"\";\"50.00\"",
                      Files.readAllLines( file.toPath() ).get( 1 ) );

        // двойной щелчок открывает карточку договора
        edt( () -> {
            BGUTable table = field( panel, "table" );
            model.setSelectedRow( model.getRows().get( 0 ) );
            // A synthetic MOUSE_CLICKED with click count 2 at (5, 5) is dispatched straight to the
            // table, acting as a double click on the selected row.
            table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1 ) );
            return null;
        } );
        // The card opened for М-1 is the selected screen tab.
        assertEquals( "contract_1401", edt( () -> ((BGTabPanel)((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 ))
            .getSelectedComponent()).getTabId() ) );
    }
}
