/*
 * Links contracts to tariffs from tab-separated text. For each line, the contract title is
 * resolved through ContractDao and the tariff name through the configured tariffMap, and the date
 * becomes the start date passed to ScriptUtils.addContractTariff. Lines that cannot be resolved
 * are reported ahead of the final count.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Тарифы договорам по строкам "номер договора&lt;TAB&gt;название тарифа&lt;TAB&gt;yyyy-MM-dd" и
 * соответствию названий тарифам tariffMap; deleteContractTariff - прежние тарифы договора удаляются.
 */
public class LoaderLinkContractToTariff implements LoaderUtil {

    @Override
    public String doUtil( Connection con, int userId, String data, JSONObject config ) throws Exception {
        if( Utils.isBlankString( data ) ) {
            throw new BGMessageException( "Нет данных для импорта" );
        }
        Map<String, Integer> tariffMap = new HashMap<>();
        JSONArray map = config.getJSONArray( "tariffMap" );
        for( int i = 0; i < map.length(); i++ ) {
            // A repeated "from" name keeps the last "to" id.
            tariffMap.put( map.getJSONObject( i ).getString( "from" ), map.getJSONObject( i ).getInt( "to" ) );
        }
        // A missing key reads as false, so existing tariffs are kept.
        boolean delete = config.optBoolean( "deleteContractTariff" );
        ContractDao contractDao = new ContractDao( con, userId );
        StringBuilder result = new StringBuilder();
        // Holds the contracts already cleared in this run; without it, a later line would delete
        // tariffs that earlier lines added for the same contract.
        Set<Integer> cleared = new HashSet<>();
        int count = 0;
        try( ScriptUtils su = new ScriptUtils( Setup.getSetup(), con ) ) {
            for( String line : data.split( "\n" ) ) {
                String[] columns = line.trim().split( "\t" );
                // A line without exactly three columns, blank lines included, is skipped without
                // being reported or counted.
                if( columns.length != 3 ) {
                    continue;
                }
                int cid = contractDao.getIdByTitle( columns[0] );
                int tariffId = tariffMap.getOrDefault( columns[1], 0 );
                if( cid <= 0 || tariffId <= 0 ) {
                    // A line lacking both the contract and the tariff is reported only as contract
                    // not found.
                    result.append( cid <= 0 ? "Договор не найден: " : "Тариф не сопоставлен: " ).append( line.trim() ).append( "\n" );
                    continue;
                }
                // add returns true only on a contract's first line, so its old tariffs are deleted
                // once, before its first new one.
                if( delete && cleared.add( cid ) ) {
                    LoaderImportContractUtil.update( con, "DELETE FROM contract_tariff WHERE cid=?", cid );
                }
                // A third column that cannot be parsed as yyyy-MM-dd throws ParseException, which
                // ends the run for all remaining lines.
                su.addContractTariff( cid, tariffId, new SimpleDateFormat( "yyyy-MM-dd" ).parse( columns[2] ), null );
                count++;
            }
        }
        // Example: two linked lines and one unknown contract return one "Договор не найден" line,
        // then a count of 2.
        return result.append( "Привязано тарифов: " ).append( count ).toString();
    }
}
