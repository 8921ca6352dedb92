/*
 * Runs ConvertUtil against the test database through one connection and one ConvertUtil instance,
 * both opened once for the class and closed after all tests. Each test creates its own contracts
 * under distinct titles, because the tests share one database and a title may be used only once.
 * Each test then drives the contracts through ConvertUtil calls: parameters, payments, charges,
 * statuses, groups, tariffs and removal. Results are checked through ConvertUtil getters or by
 * reading tables directly with rows. The text-file loader is a static call tested on a temporary
 * file, with no database.
 */
package ru.seltevo.bgbilling.kernel.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * ConvertUtil над тестовой базой: сценарий скрипта импорта из README и правила, на которых он
 * стоит.
 */
public class ConvertUtilTest {

    /**
     * Shared by every test and by rows; opened in open and closed last in close.
     */
    private static Connection con;
    /**
     * Built on the same connection, so rows reads back through that connection what ConvertUtil
     * wrote.
     */
    private static ConvertUtil cu;

    @BeforeAll
    public static void open() throws Exception {
        // Called before the connection is taken, so the shared test data that ContractTestData
        // refers to, such as the NOTE and ADDRESS parameters, exists before any ConvertUtil call.
        ContractTestData.directories();
        con = Setup.getSetup().getDBConnection();
        cu = new ConvertUtil( Setup.getSetup(), con );
        // INSERT IGNORE lets setup succeed when pattern 1 is already present;
        // importScriptFromReadme creates its contract from this pattern, and the pattern's group
        // mask 2 shows up in that contract's group_mask.
        rows( "INSERT IGNORE INTO contract_pattern (id, title, group_mask) VALUES (1, 'Физ. лица', 2)" );
    }

    @AfterAll
    public static void close() throws Exception {
        // ConvertUtil is closed before the connection it was given.
        cu.close();
        con.close();
    }

    private static Date d( String date ) {
        // Inputs are day.month.year, as the assertions show: "01.02.2026" is read back from the
        // database as 2026-02-01.
        return TimeUtils.parseDate( date, TimeUtils.DATE_FORMAT );
    }

    /**
     * Выполняет запрос; для SELECT - строки, значения через пробел.
     */
    private static List<String> rows( String query, Object... values ) throws Exception {
        List<String> result = new ArrayList<>();
        // Values are bound by position starting at 1, in the order of the question marks in query.
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            for( int i = 0; i < values.length; i++ ) {
                ps.setObject( i + 1, values[i] );
            }
            // execute returns false for INSERT, UPDATE and DELETE, which have no result set; those
            // calls get an empty list.
            if( !ps.execute() ) {
                return result;
            }
            try( ResultSet rs = ps.getResultSet() ) {
                while( rs.next() ) {
                    List<String> row = new ArrayList<>();
                    for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) {
                        row.add( rs.getString( i ) );
                    }
                    // An SQL NULL column gives a null string, which String.join writes as "null",
                    // so an open-ended date reads as "null" in the expected rows.
                    result.add( String.join( " ", row ) );
                }
            }
        }
        return result;
    }

    @Test
    public void importScriptFromReadme() throws Exception {
        // Follows the README import script: create a contract, fill it, find it by address, then
        // remove it by group.
        Date date = d( "01.02.2026" );
        Contract contract = cu.createContract( 1, "И-100", "Иванов И.И.", date );
        int cid = contract.getId();
        cu.addContractParameter( cid, ContractTestData.NOTE, "кабель до щитка" );
        cu.addContractAddressParameter( cid, ContractTestData.ADDRESS, 0, 1, 0, 0, "10", "Ленина", "5" );
        cu.addContractPayment( cid, 1, date, new BigDecimal( "500" ), "остаток" );
        cu.addContractCharge( cid, 1, date, new BigDecimal( "120.50" ), "абонплата" );
        cu.setStatus( cid, 0, date, "подключён" );
        cu.setGroup( cid, 3 );
        // The 500 payment minus the 120.50 charge on the same day gives 379.50.
        assertEquals( new BigDecimal( "379.50" ), cu.getBalance( date, cid ) );

        // The street map is keyed by city id 1 and then by the street title in lower case;
        // "Ленина" was added by the address call above, so its entry carries the new street id.
        int streetId = (Integer)cu.getBillingStreetMap().get( 1 ).get( "ленина" ).get( "id" );
        // The house map is keyed by street id and then by house title; "/" is passed as the
        // separator argument.
        int houseId = cu.getBillingHouseMap( "/" ).get( streetId ).get( "5" );
        // Finding by address parameter, house id and flat "10" returns the contract that was just
        // created.
        assertEquals( cid, cu.findContract( ContractTestData.ADDRESS, houseId, "10" ).getId() );

        // The name passed to createContract ends up in comment, a password of 8 characters is
        // generated, and group_mask 10 is the pattern's mask 2 plus 8, the bit of group 3 set by
        // setGroup.
        assertEquals( List.of( "И-100 Иванов И.И. 2026-02-01 8 10" ),
                      rows( "SELECT title, comment, date1, LENGTH(pswd), group_mask FROM contract WHERE id=?", cid ) );
        assertEquals( "кабель до щитка", cu.getContractParameter( cid, ContractTestData.NOTE ) );
        // The address text combines the city title from the test data with the street, "д. 5" for
        // the house and "кв. 10" for the flat.
        assertEquals( "Тестоград, Ленина, д. 5, кв. 10", cu.getContractParameter( cid, ContractTestData.ADDRESS ) );
        assertEquals( List.of( "0 2026-02-01 null подключён" ), rows( "SELECT status, date1, date2, comment FROM contract_status WHERE cid=?", cid ) );

        // One contract is in group 3. After removal the contract is gone, and so are its payments,
        // charges and rows in the type 2 parameter table.
        assertEquals( 1, cu.removeContracts( 3 ) );
        assertNull( new ContractDao( con, 0 ).get( cid ) );
        assertEquals( List.of( "0 0 0" ), rows( "SELECT (SELECT COUNT(*) FROM contract_payment WHERE cid=?), (SELECT COUNT(*) FROM contract_charge WHERE cid=?),"
                                               + " (SELECT COUNT(*) FROM contract_parameter_type_2 WHERE cid=?)", cid, cid, cid ) );
    }

    @Test
    public void newStatusCutsCurrentPeriodAndReplacesLaterOnes() throws Exception {
        int cid = cu.createContract( 0, "И-200", null, d( "01.01.2026" ) ).getId();
        cu.setStatus( cid, 0, d( "01.01.2026" ), null );
        cu.setStatus( cid, 4, d( "01.03.2026" ), null );
        // Status 3 from 1 February cuts status 0 to end on 31 January, the day before, and removes
        // the status 4 row that started on 1 March; the new period stays open-ended.
        cu.setStatus( cid, 3, d( "01.02.2026" ), "приостановлен" );
        assertEquals( List.of( "0 2026-01-01 2026-01-31", "3 2026-02-01 null" ),
                      rows( "SELECT status, date1, date2 FROM contract_status WHERE cid=? ORDER BY date1", cid ) );
    }

    @Test
    public void contractNeedsKnownPatternAndFreeTitle() throws Exception {
        Contract contract = cu.createContract( 0, "И-300", null, d( "01.01.2026" ) );
        // With no name the comment is an empty string, not null.
        assertEquals( "", contract.getComment() );
        // An unknown pattern and a title already in use are both refused with a BGMessageException
        // that carries a readable message.
        assertEquals( "Шаблон договора не найден: 99",
                      assertThrows( BGMessageException.class, () -> cu.createContract( 99, "И-301", null, null ) ).getMessage() );
        assertEquals( "Договор с номером И-300 уже есть",
                      assertThrows( BGMessageException.class, () -> cu.createContract( 0, "И-300", null, null ) ).getMessage() );
    }

    @Test
    public void addressStreetAndHouseByTitleAreAddedOnce() throws Exception {
        int cid1 = cu.createContract( 0, "И-400", null, null ).getId();
        int cid2 = cu.createContract( 0, "И-401", null, null ).getId();
        // The first call creates street "Пушкина" and house "12/1" by title for city 1.
        cu.addContractAddressParameter( cid1, ContractTestData.ADDRESS, 0, 1, 0, 0, "3", "Пушкина", "12/1" );
        // Leading and trailing spaces around the street and the space in "12 /1" are dropped, so
        // the second contract reuses the same street and house.
        cu.addContractAddressParameter( cid2, ContractTestData.ADDRESS, 0, 1, 0, 0, "", " Пушкина ", "12 /1" );
        assertEquals( "Тестоград, Пушкина, д. 12/1, кв. 3", cu.getContractParameter( cid1, ContractTestData.ADDRESS ) );
        // An empty flat leaves out the ", кв." part of the address text.
        assertEquals( "Тестоград, Пушкина, д. 12/1", cu.getContractParameter( cid2, ContractTestData.ADDRESS ) );
        // Exactly one street and one house exist with that title, so the repeated titles added no
        // duplicate rows.
        assertEquals( List.of( "1 1" ), rows( "SELECT COUNT(DISTINCT s.id), COUNT(DISTINCT h.id) FROM address_street AS s"
                                              + " JOIN address_house AS h ON h.streetid=s.id WHERE s.title='Пушкина'" ) );
        // When a house id is passed instead of titles, an id with no house behind it is refused.
        assertEquals( "Дом не найден: 9999", assertThrows( BGMessageException.class,
                                                          () -> cu.addContractAddressParameter( cid1, ContractTestData.ADDRESS, 0, 1, 1, 9999, "", null, null ) )
                                                              .getMessage() );
    }

    @Test
    public void closeContractFastOrWithTariffs() throws Exception {
        // The new tariff's id is found again in the tariff map under its title.
        int tariff = cu.addNewTariff( "Базовый" );
        assertEquals( tariff, cu.getBillingTariffMap().get( "Базовый" ) );
        int fast = cu.createContract( 0, "И-500", null, d( "01.01.2026" ) ).getId();
        int full = cu.createContract( 0, "И-501", null, d( "01.01.2026" ) ).getId();
        for( int cid : new int[] { fast, full } ) {
            cu.addContractTariff( cid, tariff, d( "01.01.2026" ), "" );
        }
        // Closing with true sets only the contract end date and leaves the tariff open; with false
        // the tariff is also closed on 31 March.
        cu.closeContract( fast, d( "31.03.2026" ), true );
        cu.closeContract( full, d( "31.03.2026" ), false );
        // Closing again through ContractDao with status 3 and user 1 moves the contract end to 30
        // April but leaves the tariff end at 31 March.
        new ContractDao( con, 0 ).closeContract( full, 3, 1, d( "30.04.2026" ) );
        assertEquals( List.of( "2026-03-31 null", "2026-04-30 2026-03-31" ),
                      rows( "SELECT c.date2, t.date2 FROM contract AS c JOIN contract_tariff AS t ON t.cid=c.id WHERE c.id IN (?, ?) ORDER BY c.id",
                            fast, full ) );
        // The full contract has a single status row: status 3 from 1 May, the day after the end
        // date, recorded for user 1.
        assertEquals( List.of( "3 2026-05-01 1" ), rows( "SELECT status, date1, user_id FROM contract_status WHERE cid=?", full ) );
    }

    @Test
    public void balanceByDayAndMonth() throws Exception {
        int cid = cu.createContract( 0, "И-600", null, d( "01.01.2026" ) ).getId();
        cu.addContractPayment( cid, 1, d( "01.02.2026" ), new BigDecimal( "500" ), null );
        cu.addContractCharge( cid, 1, d( "15.02.2026" ), new BigDecimal( "100" ), null );
        cu.addContractPayment( cid, 1, d( "01.03.2026" ), new BigDecimal( "50" ), null );
        // On 14 February only the 1 February payment counts (500.00); the charge dated 15 February
        // already counts on its own day, giving 400.00.
        assertEquals( new BigDecimal( "500.00" ), cu.getBalance( d( "14.02.2026" ), cid ) );
        assertEquals( new BigDecimal( "400.00" ), cu.getBalance( d( "15.02.2026" ), cid ) );
        // Two calls in the same month leave one March row. Incoming is 400.00, the balance carried
        // from February; March has the 50 payment and no charges.
        cu.setBalance( cid, d( "10.03.2026" ) );
        cu.setBalance( cid, d( "20.03.2026" ) );
        assertEquals( List.of( "2026 3 400.00 50.00 0.00" ), rows( "SELECT year, month, incoming, payment, charge FROM contract_balance WHERE cid=?", cid ) );
    }

    @Test
    public void txtDbKeepsCharactersAcrossReads( @TempDir Path dir ) throws Exception {
        // "12;" и 510 букв по 2 байта: 511-я буква приходится на 1024-й и 1025-й байты
        String name = "я".repeat( 600 );
        // Each line is an id and a name separated by ";"; the name of 600 two-byte letters is 1200
        // bytes, so it spans more than one 1024-byte block.
        Path file = Files.writeString( dir.resolve( "db.txt" ), "12;" + name + "\n13;Иванов\n" );
        // loadTxtDB returns one map per line, keyed by the given column names in order, and the
        // long name must come back whole.
        assertEquals( List.of( Map.of( "id", "12", "name", name ), Map.of( "id", "13", "name", "Иванов" ) ),
                      ConvertUtil.loadTxtDB( file.toString(), "UTF-8", ";", "id", "name" ) );
    }

    @Test
    public void removeGroupContractsExceptGivenAndInThreads() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Six contracts: the first three in group 5, the rest in group 6, each with a payment of 1
        // so that removal of dependent rows can be counted.
        for( int i = 0; i < 6; i++ ) {
            int cid = cu.createContract( 0, "И-70" + i, null, null ).getId();
            cu.addContractGroup( cid, i < 3 ? 5 : 6 );
            cu.addContractPayment( cid, 1, d( "01.01.2026" ), BigDecimal.ONE, null );
            ids.add( cid );
        }
        // Mask 1L << 5 (32) selects group 5; the first contract's id is passed as the exception,
        // so 2 of the 3 are removed.
        assertEquals( 2, cu.removeContracts( 1L << 5, String.valueOf( ids.get( 0 ) ) ) );
        assertEquals( List.of( ids.get( 0 ) ), cu.getContracts( 1L << 5 ).stream().map( Contract::getId ).toList() );
        // Removes the group 6 contracts through the multithreaded variant; the empty result for
        // mask 1L << 6 below confirms all of them are gone.
        ConvertUtil.removeContractsMultiThread( con, Setup.getSetup(), 6, null, 2 );
        assertTrue( cu.getContracts( 1L << 6 ).isEmpty() );
        // Only the payment of the kept contract remains out of the six.
        assertEquals( List.of( "1" ), rows( "SELECT COUNT(*) FROM contract_payment WHERE cid IN (?, ?, ?, ?, ?, ?)", ids.toArray() ) );
    }
}
