/*
 * Lists, saves and deletes contract_script rows on a connection supplied by the caller. list joins
 * the script title and wraps date1 and date2 into a Period. update chooses INSERT or UPDATE from
 * the id; both statements share the same first five parameters, so a single binding sequence
 * serves both.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Скрипты поведения договоров (contract_script, date2 NULL - бессрочно).
 */
public class ContractScriptDao {

    private final Connection con;

    public ContractScriptDao( Connection con ) {
        this.con = con;
    }

    public List<ContractScript> list( int contractId ) throws SQLException {
        List<ContractScript> result = new ArrayList<>();
        // LEFT JOIN with IFNULL gives an empty title when the script row is missing; rows are
        // ordered by start date, and by id when start dates are equal.
        try( PreparedStatement ps = con.prepareStatement( "SELECT cs.id, cs.script_id, IFNULL(s.title, ''), cs.date1, cs.date2, cs.comment"
                                                          + " FROM contract_script cs LEFT JOIN event_script s ON s.id=cs.script_id"
                                                          + " WHERE cs.cid=? ORDER BY cs.date1, cs.id" ) ) {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ContractScript script = new ContractScript();
                    script.setId( rs.getInt( 1 ) );
                    script.setContractId( contractId );
                    script.setScriptId( rs.getInt( 2 ) );
                    script.setScript( rs.getString( 3 ) );
                    // A NULL date2 reaches the Period as null, which marks an open-ended
                    // assignment.
                    script.setPeriod( new Period( rs.getDate( 4 ), rs.getDate( 5 ) ) );
                    script.setComment( rs.getString( 6 ) );
                    result.add( script );
                }
            }
        }
        return result;
    }

    public void update( ContractScript script ) throws SQLException {
        // Ids below 1 insert a new row; any other id updates that row and needs the sixth
        // placeholder.
        String query = script.getId() < 1 ? "INSERT INTO contract_script (cid, script_id, date1, date2, comment) VALUES (?, ?, ?, ?, ?)"
                                          : "UPDATE contract_script SET cid=?, script_id=?, date1=?, date2=?, comment=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            ps.setInt( 1, script.getContractId() );
            ps.setInt( 2, script.getScriptId() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( script.getPeriod().getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( script.getPeriod().getDateTo() ) );
            // A null comment is stored as an empty string.
            ps.setString( 5, script.getComment() == null ? "" : script.getComment() );
            // This condition mirrors the choice of query, because only the UPDATE has a sixth
            // placeholder.
            if( script.getId() >= 1 ) {
                ps.setInt( 6, script.getId() );
            }
            ps.executeUpdate();
        }
    }

    public void delete( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_script WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }
}
