/*
 * Queries the contract's web cabinet logon tables through TableService as a client of the contract
 * module, and checks their columns, paging, period filtering and row text. logons() seeds fixed
 * rows once: successful logons on both sides of the queried month, one for another contract, and
 * one failed logon. table() always asks for CID over one month with an optional page. rows()
 * flattens each row into "name=value" pairs joined by spaces, in the row's own value order.
 */
package ru.seltevo.bgbilling.kernel.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.server.ServerTestBase;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.TimeUtils;

/**
 * Таблицы-источники входов в веб-кабинет договора через сервис таблиц.
 */
public class WebStatLogTableTest extends ServerTestBase {

    /**
     * CID + 1 is used for one seeded row that must never appear in CID's results.
     */
    private static final int CID = 9150;

    @BeforeAll
    public static void logons() throws Exception {
        // Only s1 and s2 fall inside the period, s2 at its very last second; s0, an hour before
        // the start, and s3, at midnight after the end, test the bounds, and the CID + 1 row tests
        // the contract filter, so two records are expected.
        sql( "DELETE FROM contract_logon_ok WHERE cid=" + CID, "DELETE FROM contract_logon_error WHERE cid=" + CID,
             "INSERT INTO contract_logon_ok (cid, dt, ip, session_id, password_type) VALUES (" + CID + ", '2026-01-31 23:00:00', '127.0.0.1', 's0', 'договор'),"
                 + " (" + CID + ", '2026-02-01 10:00:00', '127.0.0.2', 's1', 'договор'), (" + CID + ", '2026-02-28 23:59:59', '127.0.0.3', 's2', 'ЛС'),"
                 + " (" + CID + ", '2026-03-01 00:00:00', '127.0.0.4', 's3', 'договор'), (" + (CID + 1) + ", '2026-02-10 10:00:00', '127.0.0.5', 'x', '')",
             "INSERT INTO contract_logon_error (cid, dt, ip, login, error_code, request_data)"
                 + " VALUES (" + CID + ", '2026-02-05 08:30:00', '127.0.0.9', 'd-1', 3, 'pswd=***')" );
    }

    private static BGUTableData table( String name, Page page ) throws BGException {
        // The period covers whole days from the first to the last day of the month, and the logon
        // at 23:59:59 on the last day is expected to be inside it.
        BGUTableParams params = new BGUTableParams().setContractId( CID ).setPage( page )
                                                    .setPeriod( new Period( TimeUtils.parseDate( "01.02.2026", TimeUtils.DATE_FORMAT ),
                                                                            TimeUtils.parseDate( "28.02.2026", TimeUtils.DATE_FORMAT ) ) );
        // Each call makes a new context for the contract module bound to CID.
        return new ClientContext( "contract", 0, CID, "" ).getPort( TableService.class ).tableData( name, params );
    }

    private static List<String> rows( BGUTableData data ) {
        // Values follow the row's own order, which can differ from the column order: columns list
        // passwordType before sessionId, but the row text has sessionId first.
        return data.getRows().stream().map( row -> row.getValues().stream().map( v -> v.getName() + "=" + v.getValue() ).collect( Collectors.joining( " " ) ) )
                   .toList();
    }

    @Test
    public void logonsOkOfPeriodByPages() throws Exception {
        // Page(2, 1) returns only s1, while an unpaged request starts with s2, so the later logon
        // comes first in the results.
        BGUTableData data = table( "WebStatLogOk", new Page( 2, 1 ) );
        assertEquals( List.of( "date", "ip", "passwordType", "sessionId" ), data.getColumns().stream().map( BGUTableColumn::getId ).toList() );
        assertEquals( -1, data.getColumns().get( 3 ).getMaxWidth() );
        // The record count is 2, for both matching logons, although the page holds one row.
        assertEquals( 2, data.getPage().getRecordCount() );
        assertEquals( List.of( "date=01.02.2026 10:00:00 ip=127.0.0.2 sessionId=s1 passwordType=договор" ), rows( data ) );
        // optValue gives an Optional, and orElse(null) turns a missing row or value into an
        // assertion failure instead of an exception.
        assertEquals( "s2", table( "WebStatLogOk", null ).getRows().stream().findFirst().flatMap( r -> r.optValue( "sessionId" ) ).orElse( null ) );
    }

    @Test
    public void logonErrorsWithCodeAndRequest() throws Exception {
        BGUTableData data = table( "WebStatLogError", new Page( 1, 10 ) );
        // The error code is shown in square brackets, e.g. stored 3 becomes "[3]".
        assertEquals( List.of( "date=05.02.2026 08:30:00 ip=127.0.0.9 login=d-1 errorCode=[3] pswd=***" ), rows( data ) );
        // An unknown table name fails with a BGException whose message ends with that name.
        assertEquals( "Неизвестная таблица: NoSuch", assertThrows( BGException.class, () -> table( "NoSuch", null ) ).getMessage() );
    }
}
