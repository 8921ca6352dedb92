/*
 * Applies a regular-expression replacement to every stored value of one text parameter. All
 * contract values are read first, then each changed value is written back. The data argument is
 * unused.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Замена в текстовом параметре parameterId всех договоров текста по регулярному выражению
 * textFrom на textTo.
 */
public class LoaderTextParameterUpdateUtil implements LoaderUtil {

    @Override
    public String doUtil( Connection con, int userId, String data, JSONObject config ) throws Exception {
        int pid = config.getInt( "parameterId" );
        // Reading finishes and the statement closes before any update runs; the map keeps the
        // order of the query rows.
        Map<Integer, String> values = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT cid, val FROM contract_parameter_type_1 WHERE pid=?" ) ) {
            ps.setInt( 1, pid );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    values.put( rs.getInt( 1 ), rs.getString( 2 ) );
                }
            }
        }
        int count = 0;
        for( Map.Entry<Integer, String> entry : values.entrySet() ) {
            // textFrom is a regex and textTo follows String.replaceAll replacement rules, so $1 in
            // textTo inserts the first captured group.
            String value = entry.getValue().replaceAll( config.getString( "textFrom" ), config.getString( "textTo" ) );
            // Unchanged values are neither written nor counted.
            if( !value.equals( entry.getValue() ) ) {
                LoaderImportContractUtil.update( con, "UPDATE contract_parameter_type_1 SET val=? WHERE cid=? AND pid=?", value, entry.getKey(), pid );
                count++;
            }
        }
        return "Изменено значений: " + count;
    }
}
