/*
 * Creates contracts from CSV text and fills in their parameters. All rows are parsed up front, and
 * every existing contract can optionally be deleted first. It then resolves which columns map to
 * which parameter ids, creating new text parameters on request. Each row becomes one contract
 * created from a pattern, and each non-blank mapped cell is written with the query that fits its
 * parameter type. Title, start date, password and pattern each come either from a named column or
 * from config settings.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import au.com.bytecode.opencsv.CSVReader;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Импорт договоров из CSV: первая строка - заголовок (названия колонок), далее по договору на
 * строку; колонки parameter&lt;код&gt; пишутся в параметры договора по настройке contractParams.
 */
public class LoaderImportContractUtil implements LoaderUtil {

    @Override
    public String doUtil( Connection con, int userId, String data, JSONObject config ) throws Exception {
        if( Utils.isBlankString( data ) ) {
            throw new BGMessageException( "Нет данных для импорта" );
        }
        List<String[]> rows;
        // Only the first character of fieldSeparator is used as the separator.
        try( CSVReader reader = new CSVReader( new StringReader( data ), config.getString( "fieldSeparator" ).charAt( 0 ) ) ) {
            rows = reader.readAll();
        }
        // The header row is removed from rows, so only contract rows are iterated below.
        List<String> headers = Arrays.asList( rows.remove( 0 ) );
        ContractDao contractDao = new ContractDao( con, userId );
        ContractParameterDao parameterDao = new ContractParameterDao( con );

        if( config.getJSONObject( "contractClear" ).optBoolean( "value" ) ) {
            // Every existing contract is deleted through the DAO before any new one is created.
            for( int id : ids( con, "SELECT id FROM contract" ) ) {
                contractDao.delete( id );
            }
        }

        // колонка - код параметра; -1 - новый текстовый параметр с названием колонки
        Map<String, Integer> params = new LinkedHashMap<>();
        JSONArray contractParams = config.getJSONArray( "contractParams" );
        for( int i = 0; i < contractParams.length(); i++ ) {
            JSONObject param = contractParams.getJSONObject( i );
            int pid = param.getInt( "value" );
            // A value of -1 creates a new text parameter named after the column and uses its
            // generated id.
            if( pid == -1 ) {
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_parameter (type, title) VALUES (1, ?)", Statement.RETURN_GENERATED_KEYS ) ) {
                    ps.setString( 1, param.getString( "name" ) );
                    ps.executeUpdate();
                    pid = ServerUtils.lastInsertId( ps );
                }
            }
            // Entries with an id of 0 or below are dropped. A repeated column name keeps its last
            // id.
            if( pid > 0 ) {
                params.put( param.getString( "name" ), pid );
            }
        }

        JSONObject title = config.getJSONObject( "contractTitle" );
        JSONObject date = config.getJSONObject( "contractDate" );
        JSONObject password = config.getJSONObject( "contractPassword" );
        JSONObject pattern = config.getJSONObject( "contractPattern" );
        int count = 0;
        try( ScriptUtils su = new ScriptUtils( Setup.getSetup(), con ) ) {
            for( String[] row : rows ) {
                // Short rows are skipped so that value can index any header column without running
                // past the end of the array.
                if( row.length < headers.size() ) {
                    continue;
                }
                // When fieldContractPatternId is set, the pattern id comes from the
                // contractPatternId column; otherwise it comes from the fixed setting.
                int patternId = pattern.optBoolean( "fieldContractPatternId" ) ? Utils.parseInt( value( headers, row, "contractPatternId" ) )
                                                                               : pattern.optInt( "contractPatternId" );
                // Without a date column the contract starts now. With one, the cell is parsed with
                // the configured fieldPattern.
                Date dateFrom = date.has( "field" ) ? new SimpleDateFormat( date.getString( "fieldPattern" ) ).parse( value( headers, row, date.getString( "field" ) ) )
                                                    : new Date();
                String pswd = password.has( "field" ) ? value( headers, row, password.getString( "field" ) ) : PswdGen.generatePassword( Setup.getSetup() );
                boolean titleByField = title.has( "field" );
                Contract contract = contractDao.createFromPattern( ContractCreateData.builder().setPatternId( patternId )
                                                                                     .setTitle( titleByField ? value( headers, row, title.getString( "field" ) ) : "" )
                                                                                     .setDateFrom( dateFrom ).setPassword( pswd ).build(), titleByField );
                if( contract.getTitle().isEmpty() ) {
                    // у шаблона нет генератора номера - номер по коду договора
                    contract.setTitle( String.valueOf( contract.getId() ) );
                    contractDao.update( contract );
                }
                // Blank cells are skipped, so they leave no parameter value.
                for( Map.Entry<String, Integer> param : params.entrySet() ) {
                    String val = value( headers, row, param.getKey() );
                    if( !Utils.isBlankString( val ) ) {
                        // The parameter type is looked up again for every cell.
                        setParameter( con, su, parameterDao.getType( param.getValue() ), contract.getId(), param.getValue(), val );
                    }
                }
                count++;
            }
        }
        return "Импортировано договоров: " + count;
    }

    /**
     * Picks the storage by parameter type. Type 2 writes the text as an address with hid 0. Type 3
     * stores true for "1" or "true" in any case, and false otherwise. Type 5 parses dd.MM.yyyy
     * into a SQL date. Type 6 inserts an email row. Every other type goes through ScriptUtils.
     */
    private static void setParameter( Connection con, ScriptUtils su, int type, int cid, int pid, String value ) throws Exception {
        switch( type ) {
            case 2 -> update( con, "REPLACE INTO contract_parameter_type_2 (cid, pid, hid, address) VALUES (?, ?, 0, ?)", cid, pid, value );
            case 3 -> update( con, "REPLACE INTO contract_parameter_type_3 (cid, pid, val) VALUES (?, ?, ?)", cid, pid, "1".equals( value ) || "true".equalsIgnoreCase( value ) );
            case 5 -> update( con, "REPLACE INTO contract_parameter_type_5 (cid, pid, val) VALUES (?, ?, ?)", cid, pid,
                              new java.sql.Date( new SimpleDateFormat( "dd.MM.yyyy" ).parse( value ).getTime() ) );
            case 6 -> update( con, "INSERT INTO contract_parameter_type_6 (cid, pid, email) VALUES (?, ?, ?)", cid, pid, value );
            default -> su.addContractParameter( cid, pid, value, null );
        }
    }

    /**
     * A missing column raises a message exception naming it, and that exception propagates out of
     * doUtil at that row. Cells are returned trimmed.
     */
    private static String value( List<String> headers, String[] row, String column ) throws BGMessageException {
        int index = headers.indexOf( column );
        if( index < 0 ) {
            throw new BGMessageException( "В файле нет колонки " + column );
        }
        return row[index].trim();
    }

    /**
     * Binds the values to the ? placeholders in order through setObject, then runs the statement.
     */
    static void update( Connection con, String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            for( int i = 0; i < values.length; i++ ) {
                ps.setObject( i + 1, values[i] );
            }
            ps.executeUpdate();
        }
    }

    /**
     * Uses the same binding as update and returns the first column of every result row as an int.
     */
    static List<Integer> ids( Connection con, String query, Object... values ) throws SQLException {
        List<Integer> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            for( int i = 0; i < values.length; i++ ) {
                ps.setObject( i + 1, values[i] );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( rs.getInt( 1 ) );
                }
            }
        }
        return result;
    }
}
