/*
 * Collects a target sum per contract, compares each one with the balance at the start of the
 * month, and books the difference. Targets come from a text parameter when parameterId is set,
 * otherwise from the pasted lines. The ConvertUtil instance does the balance reads and writes and
 * is closed at the end.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.convert.ConvertUtil;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Доводит баланс договоров на 1 число месяца даты date до сумм из текстового параметра
 * parameterId или из строк data "номер договора&lt;TAB&gt;сумма": разница вносится платежом типа
 * paymentTypeId или начислением типа chargeTypeId.
 */
public class LoaderBalanceUpdateUtil implements LoaderUtil {

    @Override
    public String doUtil( Connection con, int userId, String data, JSONObject config ) throws Exception {
        // договор - сумма
        Map<Integer, String> sums = new LinkedHashMap<>();
        // When parameterId is set, data is not read at all.
        if( config.has( "parameterId" ) ) {
            try( PreparedStatement ps = con.prepareStatement( "SELECT cid, val FROM contract_parameter_type_1 WHERE pid=?" ) ) {
                ps.setInt( 1, config.getInt( "parameterId" ) );
                try( ResultSet rs = ps.executeQuery() ) {
                    while( rs.next() ) {
                        sums.put( rs.getInt( 1 ), rs.getString( 2 ) );
                    }
                }
            }
        }
        else {
            if( Utils.isBlankString( data ) ) {
                throw new BGMessageException( "Нет данных для импорта" );
            }
            ContractDao contractDao = new ContractDao( con, userId );
            // Lines that do not have exactly two tab-separated columns are skipped, as are lines
            // whose contract number matches no contract. A contract listed twice keeps its last
            // sum.
            for( String line : data.split( "\n" ) ) {
                String[] columns = line.trim().split( "\t" );
                int cid = columns.length == 2 ? contractDao.getIdByTitle( columns[0].trim() ) : 0;
                if( cid > 0 ) {
                    sums.put( cid, columns[1] );
                }
            }
        }
        // A mid-month date is moved to the first day of its month.
        Date date = TimeUtils.getStartMonth( TimeUtils.parseDate( config.getString( "date" ), "dd.MM.yyyy" ) );
        String comment = config.optString( "comment" );
        int count = 0;
        try( ConvertUtil cu = new ConvertUtil( Setup.getSetup(), con ) ) {
            for( Map.Entry<Integer, String> entry : sums.entrySet() ) {
                BigDecimal sum;
                try {
                    // A decimal comma is accepted, so "150,75" becomes 150.75. Values that still
                    // fail to parse are skipped and not counted.
                    sum = new BigDecimal( entry.getValue().trim().replace( ',', '.' ) );
                }
                catch( NumberFormatException e ) {
                    continue;
                }
                // Example: a target of 100 with a balance of 30 gives a payment of 70. A target of
                // 20 with a balance of 50 gives a charge of 30. Equal amounts book nothing.
                BigDecimal diff = sum.subtract( cu.getBalance( date, entry.getKey() ) );
                if( diff.signum() > 0 ) {
                    // The payment and charge type ids are read only when needed, so the config may
                    // omit the one that is never used.
                    cu.addContractPayment( entry.getKey(), config.getInt( "paymentTypeId" ), date, diff, comment );
                }
                else if( diff.signum() < 0 ) {
                    cu.addContractCharge( entry.getKey(), config.getInt( "chargeTypeId" ), date, diff.negate(), comment );
                }
                // This runs even when nothing was booked, and such a contract is still counted.
                cu.setBalance( entry.getKey(), date );
                count++;
            }
        }
        return "Обновлено балансов: " + count;
    }
}
