/*
 * Loads the domain table and builds it into a tree under a synthetic root. tree calls list,
 * indexes the domains by id, and then attaches each one to its parent's children list.
 */
package ru.seltevo.oss.kernel.directories.domain.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Домены (domain).
 */
public class DomainDao {

    private final Connection con;

    public DomainDao( Connection con ) {
        this.con = con;
    }

    /**
     * Все домены по названию, без дочерних.
     */
    public List<Domain> list() throws SQLException {
        List<Domain> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_id, title FROM domain ORDER BY title, id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( new Domain( rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ) ) );
            }
        }
        return result;
    }

    /**
     * Дерево доменов под корнем с кодом 0; домен с несуществующим родителем попадает в корень.
     */
    public Domain tree() throws SQLException {
        Domain root = new Domain( 0, -1, "" );
        // LinkedHashMap keeps the title order from list(), so every children list is sorted by
        // title.
        Map<Integer, Domain> domains = new LinkedHashMap<>();
        for( Domain domain : list() ) {
            domains.put( domain.getId(), domain );
        }
        // This second pass needs the map to be complete, because a child can sort before its
        // parent. A parent_id that matches no row, such as 0, sends the domain to the root.
        for( Domain domain : domains.values() ) {
            domains.getOrDefault( domain.getParentId(), root ).getChildren().add( domain );
        }
        return root;
    }
}
