/*
 * Reads and writes extended actions over one JDBC connection supplied by the caller; this class
 * never closes that connection. Each method opens its own statement and result set in
 * try-with-resources, so they are closed even when an SQLException propagates. list builds one
 * placeholder per service id for its IN clause. update picks INSERT or UPDATE by the object's id.
 * read maps columns by position in the order listed in COLUMNS.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;

/**
 * Расширенные действия (bgs_action_expression).
 */
public class ActionExpressionDao {

    /**
     * The order matters: read takes columns 1 to 7 by position, so any change here must be matched
     * there.
     */
    private static final String COLUMNS = "id, title, component_id, service_id, service_name, service_operation, service_expression";

    private final Connection con;

    public ActionExpressionDao( Connection con ) {
        this.con = con;
    }

    /**
     * Расширенные действия компонента над базовыми действиями serviceIds, по названию.
     */
    public List<ActionExpressionData> list( String componentId, List<Integer> serviceIds ) throws SQLException {
        List<ActionExpressionData> result = new ArrayList<>();
        // A null or empty id list returns an empty list without running a query, since "IN ()"
        // would not be valid SQL.
        if( serviceIds == null || serviceIds.isEmpty() ) {
            return result;
        }
        // For example, three ids give "?,?,?".
        String marks = String.join( ",", Collections.nCopies( serviceIds.size(), "?" ) );
        try( PreparedStatement ps = con.prepareStatement( "SELECT " + COLUMNS + " FROM bgs_action_expression"
            + " WHERE component_id=? AND service_id IN (" + marks + ") ORDER BY title, id" ) ) {
            ps.setString( 1, componentId );
            for( int i = 0; i < serviceIds.size(); i++ ) {
                // Index 1 holds componentId, so the ids fill indexes 2 to n + 1. For example, ids
                // [4, 9] go to 2 and 3.
                ps.setInt( i + 2, serviceIds.get( i ) );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( read( rs ) );
                }
            }
        }
        return result;
    }

    /**
     * Расширенное действие по коду, либо null.
     */
    public ActionExpressionData get( int id ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT " + COLUMNS + " FROM bgs_action_expression WHERE id=?" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? read( rs ) : null;
            }
        }
    }

    /**
     * Создаёт (код 0) или изменяет расширенное действие; возвращает его код.
     */
    public int update( ActionExpressionData data ) throws SQLException {
        // An id of 0 or any negative value means insert. Any positive id means update of that row.
        boolean insert = data.getId() <= 0;
        String query = insert
            ? "INSERT INTO bgs_action_expression (title, component_id, service_id, service_name, service_operation, service_expression) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE bgs_action_expression SET title=?, component_id=?, service_id=?, service_name=?, service_operation=?, service_expression=? WHERE id=?";
        // Generated keys are requested in both cases, but only the insert reads them.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, data.getTitle() );
            ps.setString( 2, data.getComponentId() );
            ps.setInt( 3, data.getServiceId() );
            // nvl stores null as an empty string. The title and componentId are passed as they
            // are.
            ps.setString( 4, nvl( data.getServiceName() ) );
            ps.setString( 5, nvl( data.getServiceOperation() ) );
            ps.setString( 6, nvl( data.getServiceExpression() ) );
            if( !insert ) {
                // The WHERE placeholder at index 7 exists only in the UPDATE form.
                ps.setInt( 7, data.getId() );
            }
            ps.executeUpdate();
            if( insert ) {
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    // The first generated key is written into data, so the caller's own object
                    // also carries the new id. For example, an action saved with id 0 comes back
                    // with the key the database assigned.
                    rs.next();
                    data.setId( rs.getInt( 1 ) );
                }
            }
        }
        // On update the id passed in is returned. The affected row count is not checked, so an id
        // with no matching row is still returned.
        return data.getId();
    }

    public void delete( int id ) throws SQLException {
        // Deleting an id that has no row changes nothing and raises no error.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM bgs_action_expression WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
    }

    /**
     * The columns are read by position, following the order of COLUMNS.
     */
    private static ActionExpressionData read( ResultSet rs ) throws SQLException {
        ActionExpressionData data = new ActionExpressionData();
        data.setId( rs.getInt( 1 ) );
        data.setTitle( rs.getString( 2 ) );
        data.setComponentId( rs.getString( 3 ) );
        data.setServiceId( rs.getInt( 4 ) );
        data.setServiceName( rs.getString( 5 ) );
        data.setServiceOperation( rs.getString( 6 ) );
        data.setServiceExpression( rs.getString( 7 ) );
        return data;
    }

    /**
     * Turns null into "". Other values pass through unchanged.
     */
    private static String nvl( String value ) {
        return value == null ? "" : value;
    }
}
