/*
 * Drives the contract loader utilities through their Swing panels, then checks the rows they wrote
 * by querying the database. The setup seeds three string contract parameters and a tariff plan,
 * removes leftover L13- contracts, and shows one shared loader panel. The tests run in declared
 * order because later ones rely on the contracts L13-1 and L13-2 that the import creates, and on
 * their parameter values. Each test opens a utility card with util and fills the panel's private
 * members, fetched by name with field, inside edt. It registers the expected dialog answers before
 * pressing OK with ok, then awaits them and reads single values back with query.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterMergePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ContractParameterUpdatePanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.ImportContractPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.LinkContractToTariff;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.MovePhonePointToVoiceAccountPanel;
import ru.seltevo.bgbilling.kernel.contract.loader.client.utils.UpdateBalancePanel;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

/**
 * The order is required: linkTariffs, updateBalance and mergeAndUpdateParameters read contracts
 * and parameter 1301/1302 values that only importContracts creates.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class ContractLoaderTest extends ClientTestBase {

    /**
     * The one loader panel is created in data() and kept for the whole class; util only switches
     * which utility card it shows.
     */
    private static ContractLoaderPanel loader;

    @BeforeAll
    static void data() throws Exception {
        // Each insert is preceded by a delete, so setup also succeeds on a database left over from
        // an earlier run. That includes any parameter titled parameter_new that a previous import
        // created. The tariff plan gets a generated id and is later matched only by its title.
        sql( "DELETE FROM contract_parameter WHERE id BETWEEN 1301 AND 1303 OR title='parameter_new'",
             "INSERT INTO contract_parameter (id, type, title) VALUES (1301, 1, 'Загр. ФИО'), (1302, 1, 'Загр. сумма'), (1303, 1, 'Загр. итог')",
             "DELETE FROM contract WHERE title LIKE 'L13-%'", "DELETE FROM tariff_plan WHERE title='Загр. тариф'",
             "INSERT INTO tariff_plan (title) VALUES ('Загр. тариф')" );
        // The panel is constructed on the event thread and then shown, so the layout checks below
        // see real sizes.
        loader = show( edt( ContractLoaderPanel::new ) );
    }

    @Test
    @Order( 1 )
    public void importContracts() throws Exception {
        // The header has six ';'-separated columns, so 6 is the column count that importFile
        // expects the panel to report. The parameter_new column has no existing parameter, which
        // triggers the refusal below. With titleButton2, the file's contractTitle values become
        // the titles L13-1 and L13-2 that the queries below look up.
        ImportContractPanel panel = importFile( "contractTitle;contractDate;contractPatternId;parameter1301;parameter1302;parameter_new\n"
                                                + "L13-1;01.02.2026;0;Иванов;100;x\nL13-2;02.02.2026;0;Сидоров;-50;y\n", 6, "titleButton2" );
        // названия утилит читаются, у таблицы колонок есть место для строк, её столбцы не обрезаны
        JList<?> titles = field( loader, "titles" );
        BGUTable columns = component( panel, BGUTable.class );
        // All three layout checks run in one edt call: the titles list is not narrower than it
        // wants, the table's parent is taller than 100 px, and the table is at least its minimum
        // width.
        assertTrue( edt( () -> titles.getVisibleRect().width >= titles.getPreferredSize().width && columns.getParent().getHeight() > 100
                               && columns.getWidth() >= columns.getMinimumSize().width ) );
        // колонка без параметра не даёт импортировать
        var refused = answer( "Не установлен параметр договора для колонки - parameter_new", "OK" );
        ok( panel );
        await( refused );
        // There is one mapping row per parameter column, in file order: 0 is parameter1301, 1 is
        // parameter1302, 2 is parameter_new. Setting row 2 to -1 lets the import go through. As
        // the second query shows, the value y then lands in a parameter titled parameter_new.
        List<ImportContractPanel.ParameterRowData> rows = ((ru.seltevo.common.client.table.BGTableModel<ImportContractPanel.ParameterRowData>)field( panel, "parameterTableModel" )).getRows();
        assertEquals( 1302, rows.get( 1 ).getParameterId() );
        rows.get( 2 ).setParameterId( -1 );
        var done = answer( "Импортировано договоров: 2", "OK" );
        ok( panel );
        await( done );
        assertEquals( "Иванов", query( "SELECT val FROM contract_parameter_type_1 v JOIN contract c ON c.id=v.cid WHERE c.title='L13-1' AND v.pid=1301" ) );
        assertEquals( "y", query( "SELECT val FROM contract_parameter_type_1 v JOIN contract c ON c.id=v.cid JOIN contract_parameter p ON p.id=v.pid"
                                  + " WHERE c.title='L13-2' AND p.title='parameter_new'" ) );
        // dateButton2, chosen in importFile, takes date1 from the contractDate column. The file's
        // dd.MM.yyyy text is read back in ISO form.
        assertEquals( "2026-02-02", query( "SELECT date1 FROM contract WHERE title='L13-2'" ) );
    }

    @Test
    @Order( 2 )
    public void linkTariffs() throws Exception {
        // The tab-separated rows (title, tariff title, date) are put straight into the panel's
        // data holder instead of being read from a source. L13-9 does not exist, so exactly one of
        // the two lines links.
        LinkContractToTariff panel = util( LinkContractToTariff.CARD_NAME );
        ((AtomicReference<String>)field( panel, "data" )).set( "L13-1\tЗагр. тариф\t2026-03-01\nL13-9\tЗагр. тариф\t2026-03-01\n" );
        // The scan button is found by its label, because the panel gives no field for it.
        edt( () -> button( panel, "Сканировать данные для импорта" ).doClick() );
        ok( panel );
        String result = edt( () -> panel.importResult.getText() );
        assertTrue( result.contains( "Договор не найден: L13-9" ) && result.endsWith( "Привязано тарифов: 1" ), result );
        assertEquals( "2026-03-01", query( "SELECT t.date1 FROM contract_tariff t JOIN contract c ON c.id=t.cid JOIN tariff_plan p ON p.id=t.tariff_plan_id"
                                           + " WHERE c.title='L13-1' AND p.title='Загр. тариф'" ) );
    }

    @Test
    @Order( 3 )
    public void updateBalance() throws Exception {
        UpdateBalancePanel panel = util( UpdateBalancePanel.CARD_NAME );
        // Pressing OK before any parameter is chosen only shows a prompt, so nothing is posted
        // yet.
        var refused = answer( "Выберите параметр", "OK" );
        ok( panel );
        await( refused );
        Object parameter = field( panel, "contractParameter" );
        // Parameter 1302, the amount source, is selected along with a date and the first payment
        // and charge types, all in one event-thread step before OK.
        edt( () -> {
            ((BGUList<IdTitle>)((UtilPanel.PanelContractParameter)parameter).getList()).setSelectedId( 1302, false );
            ((seltevo.billing.module.common.BGControlPanelDateNoB)field( panel, "controlPanelDate" )).setLocalDate( LocalDate.of( 2026, 3, 17 ) );
            ((javax.swing.JComboBox<?>)field( panel, "paymentTypeComboBox" )).setSelectedIndex( 0 );
            ((javax.swing.JComboBox<?>)field( panel, "chargeTypeComboBox" )).setSelectedIndex( 0 );
            return null;
        } );
        ok( panel );
        // The import stored 100 for L13-1 and -50 for L13-2. The positive amount appears as a
        // payment of 100.00 and the negative one as a charge of 50.00. Both sums come back as text
        // from the decimal column.
        assertEquals( "100.00", query( "SELECT SUM(sum) FROM contract_payment p JOIN contract c ON c.id=p.cid WHERE c.title='L13-1' AND p.date='2026-03-01'" ) );
        assertEquals( "50.00", query( "SELECT SUM(sum) FROM contract_charge p JOIN contract c ON c.id=p.cid WHERE c.title='L13-2' AND p.date='2026-03-01'" ) );
    }

    @Test
    @Order( 4 )
    public void mergeAndUpdateParameters() throws Exception {
        // The pattern refers to parameters by id, so for L13-1 the ${1301} / ${1302} pattern gives
        // "Иванов / 100" in parameter 1303.
        ContractParameterMergePanel merge = util( ContractParameterMergePanel.CARD_NAME );
        edt( () -> {
            ((UtilPanel.PanelContractParameter)field( merge, "targetContractParameter" )).getList().setSelectedId( 1303, false );
            ((ru.seltevo.bgbilling.client.common.BGTextField)field( merge, "patternField" )).setText( "${1301} / ${1302}" );
            return null;
        } );
        // The merge asks for confirmation because it first clears the target parameter on every
        // contract; answering Да lets it proceed.
        var confirmed = answer( "Перед слиянием будет удален параметр у ВСЕХ договоров!", "Да" );
        ok( merge );
        await( confirmed );
        assertEquals( "Иванов / 100", query( "SELECT val FROM contract_parameter_type_1 v JOIN contract c ON c.id=v.cid WHERE c.title='L13-1' AND v.pid=1303" ) );

        // The update panel works on the merged value. The part matching ^.+ / is replaced, turning
        // "Иванов / 100" into "100", as asserted below.
        ContractParameterUpdatePanel update = util( ContractParameterUpdatePanel.CARD_NAME );
        edt( () -> {
            ((UtilPanel.PanelContractParameter)field( update, "contractParameter" )).getList().setSelectedId( 1303, false );
            ((ru.seltevo.bgbilling.client.common.BGTextField)field( update, "textFromField" )).setText( "^.+ / " );
            return null;
        } );
        ok( update );
        assertEquals( "100", query( "SELECT val FROM contract_parameter_type_1 v JOIN contract c ON c.id=v.cid WHERE c.title='L13-1' AND v.pid=1303" ) );
    }

    @Test
    @Order( 5 )
    public void movePhonePointListsLoad() throws Exception {
        MovePhonePointToVoiceAccountPanel panel = util( MovePhonePointToVoiceAccountPanel.CARD_NAME );
        BGUComboBox<IdTitle> voice = field( panel, "voiceModules" );
        BGUComboBox<IdTitle> phone = field( panel, "phoneModules" );
        // The module combos fill asynchronously. The loop polls every 100 ms, up to 100 times
        // (about 10 s), until both hold at least two items. It exits quietly on timeout, and the
        // assertions below then fail.
        for( int i = 0; i < 100 && (edt( voice::getItemCount ) < 2 || edt( phone::getItemCount ) < 2); i++ ) {
            Thread.sleep( 100 );
        }
        assertEquals( "Voice", edt( () -> ((IdTitle)voice.getItemAt( 1 )).getTitle() ) );
        // These components must not be squeezed below their preferred width.
        for( String name : List.of( "voiceAccountSpecs", "moveWithDate" ) ) {
            Component c = field( panel, name );
            assertTrue( edt( () -> c.getWidth() >= c.getPreferredSize().width ), name );
        }
        assertEquals( "Телефония", edt( () -> phone.getItemAt( 1 ).getTitle() ) );
    }

    @Test
    @Order( 6 )
    public void importWithPatternSettingsAndNumbers() throws Exception {
        // REPLACE keeps fixed ids 1320/1321 rerunnable. Generator 1320 numbers with sequence 1320,
        // which starts at 0; generator 1321 has sequence_id 0. Pattern 1320 carries the full set
        // of contract settings, while pattern 1321 has only its name generator.
        sql( "REPLACE INTO contract_object_type (id, title) VALUES (1320, 'Загр. объект')", "REPLACE INTO tariff_plan (id, title) VALUES (1320, 'Загр. П1'), (1321, 'Загр. П2')",
             "REPLACE INTO bg_sequence (id, type, counter, mode) VALUES (1320, 'CONTRACT', 0, 'NONE')",
             "REPLACE INTO bg_generator (id, type, pattern, sequence_id) VALUES (1320, 'CONTRACT', 'L13-${Y2}-${N3}', 1320),"
             + " (1321, 'CONTRACT', 'L13-D${Y4}${time:MM}-${NR2}', 0)",
             "REPLACE INTO contract_pattern (id, title, name_pattern_id, fc, closesumma, days_to_live, domain_id, pattern_id, status, modules, labels,"
             + " tariff_groups, tariffs, script_id, objects) VALUES (1320, 'Загр. шаблон', 1320, 1, -500, 365, 1320, 1320, 5, '1,3', '1320', '1320,1321',"
             + " '1320,1321', 1320, '1320:3'), (1321, 'Загр. номер', 1321, 0, 0, 0, 0, 0, 0, '', '', '', '', 0, '')" );
        // The file has four rows in two columns, two per pattern. titleButton1 makes the titles
        // come from each pattern's name generator.
        ImportContractPanel panel = importFile( "contractDate;contractPatternId\n01.02.2026;1320\n01.02.2026;1320\n01.02.2026;1321\n01.02.2026;1321\n", 2,
                                                "titleButton1" );
        var done = answer( "Импортировано договоров: 4", "OK" );
        ok( panel );
        await( done );
        // These are the expected values for a pattern-1320 contract: person type 1, closing sum
        // -500.00, date2 as the last day of the 365-day lifetime, domain and comment pattern 1320,
        // modules 1,3, status 5, label 1320, tariff group 1320, tariffs 1320,1321, script 1320,
        // and three objects of type 1320. CONCAT_WS skips NULLs, so the pattern-1321 rows carry
        // fewer values. LIKE 'L13-%-%' needs two hyphens, which excludes L13-1 and L13-2.
        String pattern = "1 -500.00 2027-01-31 1320 1320 1,3 5 1320 1320 1320,1321 1320 3";
        assertEquals( "L13-26-001 " + pattern + "; L13-26-002 " + pattern + "; L13-D202602-01 0 0.00 0 0 0 0; L13-D202602-02 0 0.00 0 0 0 0",
                      query( "SELECT GROUP_CONCAT(CONCAT_WS(' ', title, person_type, closesumma, date2, domain_id, comment_pattern_id,"
                             + " (SELECT GROUP_CONCAT(mid ORDER BY mid) FROM contract_module WHERE cid=c.id),"
                             + " (SELECT status FROM contract_status WHERE cid=c.id AND date1=c.date1),"
                             + " (SELECT GROUP_CONCAT(label_id) FROM contract_label_link WHERE cid=c.id), (SELECT gid FROM contract_tariff_group WHERE cid=c.id),"
                             + " (SELECT GROUP_CONCAT(tariff_plan_id ORDER BY tariff_plan_id) FROM contract_tariff WHERE cid=c.id AND date1=c.date1),"
                             + " (SELECT script_id FROM contract_script WHERE cid=c.id AND date1=c.date1),"
                             + " (SELECT COUNT(*) FROM contract_object WHERE cid=c.id AND type_id=1320 AND date1=c.date1)) ORDER BY id SEPARATOR '; ')"
                             + " FROM contract c WHERE title LIKE 'L13-%-%'" ) );
        // Sequence 1320 advances once per pattern-1320 contract, from 0 to 2, matching the numbers
        // 001 and 002.
        assertEquals( "2", query( "SELECT counter FROM bg_sequence WHERE id=1320" ) );
    }

    /**
     * Выбирает файл импорта с текстом csv (столбцов columns), дату из столбца и способ номера.
     */
    private static ImportContractPanel importFile( String csv, int columns, String titleButton ) throws Exception {
        // The CSV goes into a temporary file so the real file chooser can select it.
        File file = File.createTempFile( "loader", ".csv" );
        Files.writeString( file.toPath(), csv );
        ImportContractPanel panel = util( ImportContractPanel.CARD_NAME );
        BGUComboBox<?> separator = field( panel, "fileFieldSeparator" );
        // Separator index 1 has to split on ';', or the column count checked in the chained dialog
        // would not match.
        edt( () -> separator.setSelectedIndex( 1 ) );
        // Two dialogs are answered in sequence: first the chooser gets the file and "Выбрать" is
        // pressed, then the column-count message is confirmed. Both are registered before "..." is
        // clicked, because that click opens the chooser.
        var chosen = answerDialog( "Выберите файл с данными для импорта", w -> edt( () -> component( w, JFileChooser.class ).setSelectedFile( file ) ), "Выбрать" )
            .thenCompose( v -> answer( "В файле столбцов - " + columns, "OK" ) );
        edt( () -> button( panel, "..." ).doClick() );
        await( chosen );
        Object contract = field( panel, "contractPanel" );
        // Every import uses date-from-column (dateButton2); only the title option varies between
        // callers.
        edt( () -> {
            ((JRadioButton)field( contract, titleButton )).setSelected( true );
            ((JRadioButton)field( contract, "dateButton2" )).setSelected( true );
            return null;
        } );
        return panel;
    }

    @SuppressWarnings( "unchecked" )
    private static <P extends UtilPanel> P util( String card ) throws Exception {
        return (P)edt( () -> loader.show( card ) );
    }

    private static void ok( UtilPanel panel ) throws Exception {
        // This presses OK on the first BGButtonPanelOkCancel found inside the panel.
        edt( () -> component( panel, BGButtonPanelOkCancel.class ).getButtonOk().doClick() );
    }

    /**
     * Searches depth-first in component order and returns the first button whose text matches
     * exactly. It returns null when there is none, so a wrong label surfaces as a
     * NullPointerException at the caller.
     */
    private static AbstractButton button( Component root, String text ) {
        if( root instanceof AbstractButton b && text.equals( b.getText() ) ) {
            return b;
        }
        if( root instanceof Container c ) {
            for( Component child : c.getComponents() ) {
                AbstractButton found = button( child, text );
                if( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first column of the first row as text, or null for an empty result. Every caller
     * selects a single value.
     */
    private static String query( String query ) throws Exception {
        try( Connection con = Setup.getSetup().getDBConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) ) {
            return rs.next() ? rs.getString( 1 ) : null;
        }
    }
}
