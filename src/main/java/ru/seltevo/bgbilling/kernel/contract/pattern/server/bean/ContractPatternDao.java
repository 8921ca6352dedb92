/*
 * Reads and writes contract pattern rows over a JDBC connection supplied by the caller. getValues
 * loads one row as a map from column label to text. getPattern turns that map into a
 * ContractPattern by parsing numbers, the hidden flag, the close sum and comma lists.
 * contractParameterDataList builds on getPattern and looks up each master parameter in turn.
 * update builds an UPDATE or INSERT from the keys of the given map and binds the map's values in
 * the same iteration order, so each column lines up with its value.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров (contract_pattern); списки кодов - модули, плагины, метки, группы тарифов,
 * тарифы, параметры мастера - хранятся строкой через запятую, объекты - "тип:количество,...".
 */
public class ContractPatternDao {

    private final Connection con;

    public ContractPatternDao( Connection con ) {
        this.con = con;
    }

    public List<IdTitle> contractPatternTitles( boolean showHidden ) throws SQLException {
        // Without showHidden only rows with hidden=0 are returned; sorting by title and then id
        // keeps patterns with equal titles in a fixed order.
        return ServerUtils.idTitleList( con, "SELECT id, title FROM contract_pattern" + (showHidden ? "" : " WHERE hidden=0") + " ORDER BY title, id" );
    }

    /**
     * Нескрытые шаблоны доменов domainIds (null - всех) с шаблоном номера их генератора.
     */
    public Collection<ContractPatternInfo> getContractPatternList( Set<Integer> domainIds ) throws SQLException {
        // The LEFT JOIN keeps patterns with no matching generator, and IFNULL turns their missing
        // number pattern into an empty string.
        String query = "SELECT p.id, p.title, p.pattern_mode, IFNULL(g.pattern, '') FROM contract_pattern p"
                       + " LEFT JOIN bg_generator g ON g.id=p.name_pattern_id WHERE p.hidden=0";
        if( domainIds != null ) {
            // An empty set adds "AND 0", which matches no row, because repeat(-1) would throw and
            // "IN ()" is not valid SQL; for three ids the repeat gives "?,?," plus "?", that is
            // "IN (?,?,?)".
            query += domainIds.isEmpty() ? " AND 0" : " AND p.domain_id IN (" + "?,".repeat( domainIds.size() - 1 ) + "?)";
        }
        List<ContractPatternInfo> result = new ArrayList<>();
        // The set is bound in its own iteration order, one value per placeholder; a null set binds
        // nothing because no IN clause was added.
        try( PreparedStatement ps = ServerUtils.prepare( con, query + " ORDER BY p.title, p.id",
                                                         domainIds == null ? new Object[0] : domainIds.toArray() );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( ContractPatternInfo.builder().setId( rs.getInt( 1 ) ).setTitle( rs.getString( 2 ) )
                    .setPatternMode( rs.getString( 3 ) ).setTitlePattern( rs.getString( 4 ) ).build() );
            }
        }
        return result;
    }

    /**
     * Параметры договора мастера шаблона: обязательные, затем необязательные.
     */
    public List<ContractParameterData> contractParameterDataList( int patternId ) throws SQLException {
        List<ContractParameterData> result = new ArrayList<>();
        // An unknown pattern id yields an empty list rather than null.
        ContractPattern pattern = getPattern( patternId );
        if( pattern == null ) {
            return result;
        }
        // Required ids come first so the result keeps the order required, then optional.
        List<Integer> ids = new ArrayList<>( pattern.getMasterRequiredParameterIds() );
        ids.addAll( pattern.getMasterOptionalParameterIds() );
        // Each id is looked up with its own query; an id with no contract_parameter row is skipped
        // without error.
        for( int id : ids ) {
            try( PreparedStatement ps = ServerUtils.prepare( con, "SELECT title, type FROM contract_parameter WHERE id=?", id );
                 ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    ContractParameterData data = new ContractParameterData();
                    data.setId( id );
                    data.setTitle( rs.getString( 1 ) );
                    data.setType( rs.getInt( 2 ) );
                    // The required flag is decided by membership in the required list, not by
                    // which loop segment the id came from.
                    data.setRequired( pattern.getMasterRequiredParameterIds().contains( id ) );
                    result.add( data );
                }
            }
        }
        return result;
    }

    /**
     * Столбцы шаблона строками, либо null, если шаблона нет.
     */
    public Map<String, String> getValues( int id ) throws SQLException {
        // SELECT * puts every column in the map; the LinkedHashMap keeps column order, and SQL
        // NULL becomes a null value from getString.
        try( PreparedStatement ps = ServerUtils.prepare( con, "SELECT * FROM contract_pattern WHERE id=?", id );
             ResultSet rs = ps.executeQuery() ) {
            if( !rs.next() ) {
                return null;
            }
            Map<String, String> result = new LinkedHashMap<>();
            ResultSetMetaData meta = rs.getMetaData();
            for( int i = 1; i <= meta.getColumnCount(); i++ ) {
                result.put( meta.getColumnLabel( i ), rs.getString( i ) );
            }
            return result;
        }
    }

    /**
     * Returns null when the row is missing; hidden is true only when the column text is exactly
     * "1", and the close sum falls back to zero through the default passed to parseBigDecimal.
     */
    public ContractPattern getPattern( int id ) throws SQLException {
        Map<String, String> values = getValues( id );
        if( values == null ) {
            return null;
        }
        ContractPattern pattern = new ContractPattern();
        pattern.setId( id );
        pattern.setTitle( values.get( "title" ) );
        pattern.setHidden( "1".equals( values.get( "hidden" ) ) );
        pattern.setNamePatternId( number( values, "name_pattern_id" ) );
        pattern.setDaysToLive( number( values, "days_to_live" ) );
        pattern.setClosesumma( Utils.parseBigDecimal( values.get( "closesumma" ), BigDecimal.ZERO ) );
        pattern.setLimitMode( values.get( "limit_mode" ) );
        pattern.setFc( number( values, "fc" ) );
        pattern.setMode( number( values, "mode" ) );
        pattern.setStatus( number( values, "status" ) );
        pattern.setDomainId( number( values, "domain_id" ) );
        pattern.setPatternId( number( values, "pattern_id" ) );
        pattern.setParamsGroupId( number( values, "params_group_id" ) );
        pattern.setWebMenuId( number( values, "web_menu_id" ) );
        pattern.setPatternMode( values.get( "pattern_mode" ) );
        pattern.setMasterHandlerClass( values.get( "master_handler_class" ) );
        pattern.setMasterRequiredParameterIds( Utils.toIntegerList( values.get( "master_required_parameter_ids" ) ) );
        pattern.setMasterOptionalParameterIds( Utils.toIntegerList( values.get( "master_optional_parameter_ids" ) ) );
        pattern.setMasterTariffMode( values.get( "master_tariff_mode" ) );
        pattern.setTariffGroupList( Utils.toIntegerList( values.get( "tariff_groups" ) ) );
        return pattern;
    }

    private static int number( Map<String, String> values, String column ) {
        return Utils.parseInt( values.get( column ) );
    }

    /**
     * Сохраняет столбцы values шаблона id (id &lt;= 0 - новый шаблон); возвращает код шаблона.
     */
    public int update( int id, Map<String, Object> values ) throws SQLException {
        // values() iterates in the same order as keySet(), so the bound parameters match the
        // column names joined into the SQL; for an update the id is appended last for "WHERE
        // id=?".
        List<Object> params = new ArrayList<>( values.values() );
        if( id > 0 ) {
            params.add( id );
            // For keys title and hidden this gives "UPDATE contract_pattern SET title=?, hidden=?
            // WHERE id=?".
            ServerUtils.update( con, "UPDATE contract_pattern SET " + String.join( "=?, ", values.keySet() ) + "=? WHERE id=?", params.toArray() );
            return id;
        }
        // For keys title and hidden this gives "(title, hidden) VALUES (?,?)"; an empty map makes
        // repeat(-1) throw, so at least one column is needed, and the generated key is returned
        // through lastInsertId.
        try( PreparedStatement ps = ServerUtils.prepare( con, "INSERT INTO contract_pattern (" + String.join( ", ", values.keySet() )
                                                              + ") VALUES (" + "?,".repeat( values.size() - 1 ) + "?)", params.toArray() ) ) {
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }
    }

    public void delete( int id ) throws SQLException {
        ServerUtils.update( con, "DELETE FROM contract_pattern WHERE id=?", id );
    }
}
