/*
 * Rebuilds one text parameter for every contract from other parameters. The target's stored values
 * are deleted first. Then, for each contract, the placeholders in the pattern are replaced by that
 * contract's parameter values and the result is saved through ScriptUtils. Parameter types are
 * cached across contracts, and the data argument is unused.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Слияние параметров договоров в текстовый параметр parameterId по шаблону pattern, где ${N} -
 * значение параметра с кодом N; прежние значения целевого параметра удаляются у всех договоров.
 */
public class LoaderTextParameterMergeUtil implements LoaderUtil {

    /**
     * Group 1 is the parameter code; for example, "${12}" gives 12.
     */
    private static final Pattern VAR = Pattern.compile( "\\$\\{(\\d+)\\}" );

    @Override
    public String doUtil( Connection con, int userId, String data, JSONObject config ) throws Exception {
        int target = config.getInt( "parameterId" );
        String pattern = config.getString( "pattern" );
        // The delete runs before the loop, so a contract whose placeholders are all empty ends
        // with no value.
        LoaderImportContractUtil.update( con, "DELETE FROM contract_parameter_type_1 WHERE pid=?", target );
        ContractParameterDao parameterDao = new ContractParameterDao( con );
        // Maps a parameter code to its type, filled on first use, so getType runs once per code
        // rather than once per contract.
        Map<Integer, Integer> types = new HashMap<>();
        int count = 0;
        try( ScriptUtils su = new ScriptUtils( Setup.getSetup(), con ) ) {
            for( int cid : LoaderImportContractUtil.ids( con, "SELECT id FROM contract ORDER BY id" ) ) {
                // A new matcher is made per contract, since appendReplacement and appendTail
                // consume it.
                Matcher m = VAR.matcher( pattern );
                StringBuilder value = new StringBuilder();
                boolean found = false;
                while( m.find() ) {
                    int pid = Integer.parseInt( m.group( 1 ) );
                    Integer type = types.get( pid );
                    if( type == null ) {
                        types.put( pid, type = parameterDao.getType( pid ) );
                    }
                    var attr = parameterDao.get( cid, pid, type );
                    String text = attr == null || attr.getTitle() == null ? "" : attr.getTitle();
                    // Only a non-empty placeholder value sets found; literal text in the pattern
                    // does not.
                    found |= !text.isEmpty();
                    // quoteReplacement stops a $ or \ in a value from being read as a group
                    // reference.
                    m.appendReplacement( value, Matcher.quoteReplacement( text ) );
                }
                m.appendTail( value );
                if( found ) {
                    // Example: pattern "${3}, ${5}" with parameter 3 equal to "A" and parameter 5
                    // empty gives "A, ", trimmed to "A,".
                    su.addContractParameter( cid, target, value.toString().trim(), null );
                    count++;
                }
            }
        }
        return "Обновлено договоров: " + count;
    }
}
