/*
 * Tests the server-side rules for tariff options through the TariffOptionService port. The static
 * helpers are shared with the client tests: option saves a one-mode option and reads it back by
 * title, activate turns on that option's first mode for a contract, and count runs a one-parameter
 * SQL count. The first test checks activation periods built from a mode's period rule, removal of
 * the charge when an option that has not started is deleted, and deactivation of an unlimited
 * option. The second test checks that availability follows the contract's tariff plan, option
 * dependencies and incompatibilities.
 */
package ru.seltevo.bgbilling.kernel.tariff.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.server.ServerTestBase;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Правила тарифных опций на сервере: период активации по режиму, доступность по тарифам и
 * зависимостям, удаление с расходом.
 */
public class TariffOptionServiceTest extends ServerTestBase {

    public static TariffOptionService service() {
        // Each call builds a new ClientContext and port, so the helpers can be called from any
        // test without shared setup.
        return new ClientContext( "kernel", 0, 0, "" ).getPort( TariffOptionService.class );
    }

    /**
     * Опция title с одним режимом: правило периода period, деактивация, реактивация, удаление,
     * удаление расхода, стоимость summa (тип расхода 2); тарифы tariffs и зависимости depends.
     */
    public static TariffOption option( String title, String period, int[] modes, String summa, Set<Integer> tariffs, Set<Integer> depends,
                                       Set<Integer> incompatible ) throws BGException {
        TariffOptionActivateMode mode = new TariffOptionActivateMode();
        mode.setTitle( "Режим" );
        mode.setActivatePeriod( period );
        // The modes array is positional: index 0 is deactivation, 1 is reactivation, 2 is delete
        // and 3 is delete-charge, so { 3, 0, 2, 1 } gives deactivation mode 3 and reactivation
        // mode 0.
        mode.setDeactivationMode( modes[0] );
        mode.setReactivationMode( modes[1] );
        mode.setDeleteMode( modes[2] );
        mode.setDeleteChargeMode( modes[3] );
        mode.setChargeTypeId( 2 );
        mode.setChargeSumma( new BigDecimal( summa ) );
        TariffOption option = TariffOption.builder().setTitle( title ).setTariffIdSet( tariffs ).setDepends( depends ).setIncompatible( incompatible )
            .setActivateModeList( List.of( mode ) ).build();
        // The update call returns nothing, so the saved option, with its id, is found again by
        // title; get() throws if no option has that title, and with duplicate titles the first one
        // listed wins.
        service().tariffOptionUpdate( option );
        return service().tariffOptionList().stream().filter( o -> o.getTitle().equals( title ) ).findFirst().get();
    }

    public static void activate( int contractId, TariffOption option ) throws BGException {
        ContractTariffOptionData data = new ContractTariffOptionData();
        data.setContractId( contractId );
        data.setOptionId( option.getId() );
        // Reads the mode id from a fresh tariffOptionGet. Options made by option() have exactly
        // one mode, so index 0 is the one to use.
        data.setModeId( service().tariffOptionGet( option.getId() ).getActivateModeList().get( 0 ).getId() );
        service().contractTariffOptionActivate( data );
    }

    public static int count( String query, int contractId ) throws Exception {
        try( Connection con = Setup.getSetup().getDBConnection(); PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() ) {
                // The result of next() is not checked because a COUNT(*) with no GROUP BY always
                // returns one row.
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    private static LocalDateTime time( Date date ) {
        // Converts using the system default zone, the same zone LocalDate.now() uses, so the
        // assertions below compare like with like.
        return date == null ? null : LocalDateTime.ofInstant( date.toInstant(), ZoneId.systemDefault() );
    }

    @Test
    public void periodByModeAndChargeDeletedIfNotStarted() throws Exception {
        int cid = ContractTestData.contract( "ОП-1", "1" );
        // With deactivation 3, reactivation 0, delete 2 and delete-charge 1, deactivation runs to
        // the end of the month and reactivation is refused, as the last assertions show.
        int[] modes = { 3, 0, 2, 1 };
        activate( cid, option( "След. месяц", "now+_1_month_monthStart-on_1_month", modes, "30", Set.of(), Set.of(), Set.of() ) );
        activate( cid, option( "До конца месяца", "now-end_start+_0_month_monthEnd", modes, "0", Set.of(), Set.of(), Set.of() ) );
        List<ContractTariffOption> list = service().contractTariffOptionList( cid, new Date() );

        // next is midnight on day 1 of the following month; on the 17th of any month it is day 1
        // of the month after. Both expected bounds below are derived from it.
        LocalDate next = LocalDate.now().withDayOfMonth( 1 ).plusMonths( 1 );
        ContractTariffOption nextMonth = list.get( 0 );
        // The next-month rule starts at next and ends one second before the start of the month
        // after it.
        assertEquals( List.of( next.atStartOfDay(), next.plusMonths( 1 ).atStartOfDay().minusSeconds( 1 ) ),
                      List.of( time( nextMonth.getTimeFrom() ), time( nextMonth.getTimeTo() ) ) );
        // The list order puts the end-of-month option second; it ends one second before next.
        assertEquals( next.atStartOfDay().minusSeconds( 1 ), time( list.get( 1 ).getTimeTo() ) );
        // Only the next-month option costs 30, so filtering on sum=30 finds exactly its charge.
        assertEquals( 1, count( "SELECT COUNT(*) FROM contract_charge WHERE cid=? AND sum=30", cid ) );

        // опция ещё не началась - при удалении удаляется и её расход
        service().contractTariffOptionDelete( cid, nextMonth.getId(), false );
        // The count has no sum filter, so it also shows that the zero-cost option left no charge
        // row for the contract.
        assertEquals( 0, count( "SELECT COUNT(*) FROM contract_charge WHERE cid=?", cid ) );

        // деактивация бессрочной опции - до конца месяца (режим 3)
        activate( cid, option( "Бессрочно", "now-end_unlim", modes, "0", Set.of(), Set.of(), Set.of() ) );
        // Relies on the server's list order putting the new unlimited option first.
        ContractTariffOption unlim = service().contractTariffOptionList( cid, new Date() ).get( 0 );
        // An unlimited period leaves the end time null until the option is deactivated.
        assertNull( unlim.getTimeTo() );
        service().contractTariffOptionDeactivate( cid, unlim.getId() );
        // Deactivation mode 3 sets the end to the last second of the current month, the same
        // instant as next minus one second.
        assertEquals( next.atStartOfDay().minusSeconds( 1 ), time( service().contractTariffOptionList( cid, new Date() ).get( 0 ).getTimeTo() ) );
        assertEquals( "Реактивация запрещена режимом активации опции",
                      assertThrows( BGException.class, () -> service().contractTariffOptionReactivate( cid, unlim.getId() ) ).getMessage() );
    }

    @Test
    public void availabilityByTariffsAndDependencies() throws Exception {
        int cid = ContractTestData.contract( "ОП-2", "2" );
        // Puts the contract on tariff plan 7 from today, so only options bound to plan 7 or to no
        // plan can match.
        sql( "INSERT INTO contract_tariff (cid, tariff_plan_id, date1) VALUES (" + cid + ", 7, CURDATE())" );
        int[] modes = { 0, 0, 0, 0 };
        // base is limited to plan 7, addon depends on base, rival is incompatible with base, and
        // other is limited to plan 8.
        TariffOption base = option( "Основа", "now-end_unlim", modes, "0", Set.of( 7 ), Set.of(), Set.of() );
        TariffOption addon = option( "Дополнение", "now-end_unlim", modes, "0", Set.of(), Set.of( base.getId() ), Set.of() );
        TariffOption rival = option( "Соперник", "now-end_unlim", modes, "0", Set.of(), Set.of(), Set.of( base.getId() ) );
        TariffOption other = option( "Другой тариф", "now-end_unlim", modes, "0", Set.of( 8 ), Set.of(), Set.of() );
        List<Integer> ids = List.of( base.getId(), addon.getId(), rival.getId(), other.getId() );

        // Before base is active, addon is blocked by its dependency and other by its plan; base
        // and rival are open.
        assertEquals( List.of( true, false, true, false ), enable( cid, ids ) );
        assertEquals( "Опция недоступна договору по тарифам или зависимостям опций",
                      assertThrows( BGException.class, () -> activate( cid, addon ) ).getMessage() );
        activate( cid, base );
        // Once base is active, addon's dependency is met and rival becomes blocked by its
        // incompatibility.
        assertEquals( List.of( true, true, false, false ), enable( cid, ids ) );

        // удаление запрещено режимом (0)
        int id = service().contractTariffOptionList( cid, new Date() ).get( 0 ).getId();
        // Delete mode 0 refuses deletion, so the call must throw.
        assertThrows( BGException.class, () -> service().contractTariffOptionDelete( cid, id, false ) );
    }

    private static List<Boolean> enable( int cid, List<Integer> ids ) throws BGException {
        // The flags come back in the order of ids. Each id must appear in the available list
        // whether or not it is enabled, because get() throws if it is missing.
        List<TariffOption> list = service().tariffOptionListAvailable( cid, null, null, false, false );
        return ids.stream().map( id -> list.stream().filter( o -> o.getId() == id ).findFirst().get().isEnable() ).toList();
    }
}
