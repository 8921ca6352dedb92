/*
 * Drives the admin.resource actions for the IP resource pool of module 1 over the client request
 * channel and checks their XML answers. call() builds a request from name/value pairs and returns
 * the response document, and status() reads its status attribute. rows() and table() flatten
 * elements into space-separated strings for comparison, and addedId() fetches the id of the single
 * range a test added. Each test starts from empty range, use and contract tables, and some insert
 * uses with direct SQL to make a range busy.
 */
package seltevo.billing.server.admin.resource.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.bgbilling.server.ServerTestBase;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;

/**
 * Действия пула IP-ресурсов модуля IPN (mid 1) через /executer.
 */
public class IPResourceActionsTest extends ServerTestBase {

    // 10.0.0.0 и далее как десятичные числа
    private static final long NET = 167772160L;

    /**
     * Client context for the admin.resource module with module id 1, matching the _1 tables
     * cleared before each test.
     */
    private final ClientContext context = new ClientContext( "admin.resource", 1, 0, "" );

    @BeforeEach
    public void clean() throws Exception {
        // Uses are deleted along with ranges and contracts, so the delete and period checks never
        // see rows left by another test.
        sql( "DELETE FROM ip_resource_range_1", "DELETE FROM ip_resource_use_1", "DELETE FROM contract" );
    }

    private Document call( String action, Object... attributes ) {
        Request request = context.newRequest( action );
        // Attributes come as name, value pairs: even positions are names cast to String and odd
        // positions are values; an odd count throws ArrayIndexOutOfBoundsException at the last
        // name.
        for( int i = 0; i < attributes.length; i += 2 ) {
            request.setAttribute( (String)attributes[i], attributes[i + 1] );
        }
        return context.getDocument( request );
    }

    private static String status( Document doc ) {
        // Tests compare this root attribute with "ok" or "error", while error messages are read
        // from the root element's text.
        return doc.getDocumentElement().getAttribute( "status" );
    }

    private static List<String> rows( Document doc, String tag, String... attributes ) {
        List<String> result = new ArrayList<>();
        NodeList list = doc.getElementsByTagName( tag );
        for( int i = 0; i < list.getLength(); i++ ) {
            StringBuilder row = new StringBuilder();
            for( String attribute : attributes ) {
                // Values are joined with single spaces; under DOM an attribute missing from an
                // element yields an empty string, so its place in the row is kept but the row
                // gains an extra space.
                row.append( row.length() > 0 ? " " : "" ).append( ((Element)list.item( i )).getAttribute( attribute ) );
            }
            result.add( row.toString() );
        }
        return result;
    }

    private List<String> table( String status, String onDate ) {
        // Lists category 0 rows filtered by status ("all", "free" or "busy") and date as "ip1 ip2
        // period"; a period with no end shows as its start date followed by "-".
        return rows( call( "IPResourceTable", "category_id", 0, "status", status, "on_date", onDate ), "row", "ip1", "ip2", "period" );
    }

    private String addedId() {
        // Takes the id of the first row among all ranges, so it only identifies the intended range
        // while a test holds one range.
        return rows( call( "IPResourceTable", "category_id", 0, "status", "all" ), "row", "id" ).get( 0 );
    }

    @Test
    public void addRangeAndListIt() {
        assertEquals( "ok", status( call( "IPResourceAdd", "date", "01.01.2026", "range1", NET + 1, "range2", NET + 100 ) ) );
        assertEquals( List.of( "10.0.0.1 10.0.0.100 01.01.2026-" ), table( "all", null ) );
        // год с опечаткой база не принимает - ошибка, а не "ok"
        assertEquals( "error", status( call( "IPResourceAdd", "date", "01.01.20266", "range1", NET + 201, "range2", NET + 210 ) ) );
        // The table still has one row after the refused add, so a failed add stores nothing.
        assertEquals( 1, table( "all", null ).size() );
    }

    @Test
    public void savedRangeKeepsItsCategory() throws Exception {
        IPResourceRange range = new IPResourceRange();
        range.setCategoryId( 3 );
        range.setIp1( NET + 1 );
        range.setIp2( NET + 100 );
        try( Connection con = Setup.getSetup().getDBConnection() ) {
            // The same bean is saved twice, the second time with category 4; the listing under
            // category 4 then shows the range, so the second save carries the changed category.
            new IPNResourceManager( con, 1 ).updateResource( range );
            range.setCategoryId( 4 );
            new IPNResourceManager( con, 1 ).updateResource( range );
        }
        assertEquals( List.of( "10.0.0.1 10.0.0.100" ), rows( call( "IPResourceTable", "category_id", 4, "status", "all" ), "row", "ip1", "ip2" ) );
    }

    @Test
    public void addNetworkByMask() {
        assertEquals( "ok", status( call( "IPResourceAdd", "date", "01.01.2026", "net", NET + 77, "mask", 24 ) ) );
        assertEquals( List.of( "10.0.0.0 10.0.0.255 01.01.2026-" ), table( "all", null ) );
    }

    @Test
    public void reversedOrEmptyRangeIsRefused() {
        Document reversed = call( "IPResourceAdd", "date", "01.01.2026", "range1", NET + 100, "range2", NET + 1 );
        // A range whose first address is above its last is refused, and so is an add with neither
        // a range nor a net; nothing is stored in either case.
        assertEquals( "error", status( reversed ) );
        assertEquals( "error", status( call( "IPResourceAdd", "date", "01.01.2026" ) ) );
        assertEquals( List.of(), table( "all", null ) );
    }

    @Test
    public void overlappingRangeIsRefusedOnItsDate() {
        call( "IPResourceAdd", "date", "01.01.2026", "range1", NET + 1, "range2", NET + 100 );
        Document overlap = call( "IPResourceAdd", "date", "01.02.2026", "range1", NET + 50, "range2", NET + 150 );
        assertEquals( "error", status( overlap ) );
        assertEquals( "Диапазон 10.0.0.50-10.0.0.150 пересекается с диапазоном 10.0.0.1-10.0.0.100 на указанную дату!",
                      overlap.getDocumentElement().getTextContent() );
        assertEquals( 1, table( "all", null ).size() );
    }

    @Test
    public void changePeriodUnlessUsesFallOutside() throws Exception {
        call( "IPResourceAdd", "date", "01.01.2026", "range1", NET + 1, "range2", NET + 100 );
        String id = addedId();
        // "ids" carries the range id, and both bounds are given here, so the period becomes
        // closed.
        assertEquals( "ok", status( call( "IPResourcePeriodChange", "ids", id, "date1", "01.02.2026", "date2", "31.12.2026" ) ) );
        assertEquals( List.of( "10.0.0.1 10.0.0.100 01.02.2026-31.12.2026" ), table( "all", null ) );
        // A start date with a mistyped year is refused, and the closed period checked below stays
        // in place.
        assertEquals( "error", status( call( "IPResourcePeriodChange", "ids", id, "date1", "01.02.20266", "date2", "" ) ) );

        // A use starting one month after the new period start is added directly, so it lies inside
        // the period.
        sql( "INSERT INTO ip_resource_use_1 (resource_id, contract_id, date1, ip1, ip2) VALUES (" + id + ", 1, '2026-03-01', "
             + (NET + 10) + ", " + (NET + 19) + ")" );
        // Moving the start past the use's start would leave that use outside the period, so the
        // change is refused with the message below and the earlier period stays.
        Document refused = call( "IPResourcePeriodChange", "ids", id, "date1", "01.04.2026", "date2", "" );
        assertEquals( "Использования ресурса 10.0.0.1-10.0.0.100 выходят за его период!", refused.getDocumentElement().getTextContent() );
        assertEquals( List.of( "10.0.0.1 10.0.0.100 01.02.2026-31.12.2026" ), table( "all", null ) );
    }

    @Test
    public void deleteOnlyUnusedRange() throws Exception {
        call( "IPResourceAdd", "date", "01.01.2026", "range1", NET + 1, "range2", NET + 100 );
        String id = addedId();
        sql( "INSERT INTO ip_resource_use_1 (resource_id, contract_id, date1, ip1, ip2) VALUES (" + id + ", 1, '2026-03-01', "
             + (NET + 10) + ", " + (NET + 19) + ")" );
        // Deletion is refused while a use row points at the range, and the reason comes back as
        // the root element's text.
        assertEquals( "Ресурс был использован, можно удалить только после удаления использований",
                      call( "IPResourceDelete", "id", id ).getDocumentElement().getTextContent() );

        sql( "DELETE FROM ip_resource_use_1" );
        // An id with a trailing ";" is refused with status error and removes nothing; only the
        // plain id then deletes the range.
        assertEquals( "error", status( call( "IPResourceDelete", "id", id + ";" ) ) );
        assertEquals( "ok", status( call( "IPResourceDelete", "id", id ) ) );
        assertEquals( List.of(), table( "all", null ) );
    }

    @Test
    public void freeAndBusyPartsOnDate() throws Exception {
        call( "IPResourceAdd", "date", "01.01.2026", "range1", NET, "range2", NET + 255 );
        // The use holds NET+16..NET+31 for item 7 and has an end date, so those addresses are busy
        // only within that month.
        sql( "INSERT INTO ip_resource_use_1 (resource_id, item_id, contract_id, date1, date2, ip1, ip2) VALUES (" + addedId()
             + ", 7, 1, '2026-03-01', '2026-03-31', " + (NET + 16) + ", " + (NET + 31) + ")" );

        // On a date inside the use, the free part splits around 16..31 into 0..15 and 32..255,
        // each shown with the range's period.
        assertEquals( List.of( "10.0.0.0 10.0.0.15 01.01.2026-", "10.0.0.32 10.0.0.255 01.01.2026-" ), table( "free", "15.03.2026" ) );
        // After the use's end date the whole range is free again.
        assertEquals( List.of( "10.0.0.0 10.0.0.255 01.01.2026-" ), table( "free", "15.04.2026" ) );
        assertEquals( List.of( "7" ), rows( call( "IPResourceTable", "category_id", 0, "status", "busy", "on_date", "15.03.2026" ),
                                            "row", "item_id" ) );

        Document sized = call( "FreeIPResourceList", "date", "15.03.2026", "rangeSize", 20 );
        // rangeSize 20 needs 20 consecutive free addresses: the 16 addresses 0..15 are too few, so
        // the first fit starts at 32 and ends at 32+19 = 51.
        assertEquals( List.of( "10.0.0.32 10.0.0.51" ), rows( sized, "item", "hostMin", "hostMax" ) );

        // Mask 26 splits the block into four subnets at 0, 64, 128 and 192. The first one holds
        // the busy 16..31 and is left out. Each listed subnet shows its mask and hosts from
        // network+1 to broadcast-1, for example 64+1 = 65 to 64+63-1 = 126.
        Document subnets = call( "FreeIPResourceList", "date", "15.03.2026", "mask", 26, "net", 0 );
        assertEquals( List.of( "10.0.0.64/26 (255.255.255.192 : 10.0.0.65 - 10.0.0.126)",
                               "10.0.0.128/26 (255.255.255.192 : 10.0.0.129 - 10.0.0.190)",
                               "10.0.0.192/26 (255.255.255.192 : 10.0.0.193 - 10.0.0.254)" ), rows( subnets, "item", "title" ) );
    }

    @Test
    public void useHistoryShowsContractAndAddresses() throws Exception {
        call( "IPResourceAdd", "date", "01.01.2026", "range1", NET, "range2", NET + 255 );
        sql( "INSERT INTO contract (id, title, comment) VALUES (5, '0005', 'Иванов')",
             "INSERT INTO ip_resource_use_1 (resource_id, contract_id, date1, ip1, ip2) VALUES (" + addedId() + ", 5, '2026-03-01', "
             + (NET + 16) + ", " + (NET + 31) + ")" );
        // The history is requested by resource id; its row joins the contract's id, title and
        // comment with the use's open period and its address range.
        Document doc = call( "IPResourceUseHistory", "resource_id", addedId() );
        assertEquals( List.of( "5 0005 Иванов 01.03.2026- 10.0.0.16-10.0.0.31" ),
                      rows( doc, "row", "cid", "contract", "contract_comment", "period", "ip_range" ) );
    }

    @Test
    public void wrongPasswordIsRefused() {
        // connect returns a non-null value when login fails and null on success; the second call
        // with the right password restores the admin login that later tests use.
        assertNotNull( ClientContext.connect( serverUrl(), "admin", "wrong" ) );
        assertEquals( null, ClientContext.connect( serverUrl(), "admin", "admin" ) );
    }
}
