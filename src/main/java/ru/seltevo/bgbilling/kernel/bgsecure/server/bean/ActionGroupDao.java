/*
 * Reads and writes action groups and the (module, action) pairs each group holds, over the JDBC
 * connection given at construction. list loads all groups and then attaches their action rows in a
 * second query. update saves a group's title and then replaces its whole action set. delete
 * removes a group's actions, its links to permission kits and the group row. Each call opens and
 * closes its own statements, and none commits or rolls back, so transaction control stays with
 * whoever owns the connection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;

/**
 * Группы действий (bgs_action_group) и их действия (bgs_action_group_action).
 */
public class ActionGroupDao {

    private final Connection con;

    public ActionGroupDao( Connection con ) {
        this.con = con;
    }

    /**
     * Группы с действиями по названию.
     */
    public List<BGSActionGroup> list() throws SQLException {
        // Keyed by group id so that action rows can find their group in one pass; insertion order
        // keeps the title ordering of the first query.
        Map<Integer, BGSActionGroup> groups = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM bgs_action_group ORDER BY title, id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                groups.put( rs.getInt( 1 ), new BGSActionGroup( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "SELECT group_id, mid, action_id FROM bgs_action_group_action ORDER BY mid, action_id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                // Action rows whose group_id matches no loaded group are skipped; within a group,
                // actions arrive sorted by mid, then action_id.
                BGSActionGroup group = groups.get( rs.getInt( 1 ) );
                if( group != null ) {
                    group.getActions().add( new BGSAction( rs.getString( 2 ), rs.getInt( 3 ) ) );
                }
            }
        }
        return new ArrayList<>( groups.values() );
    }

    /**
     * Создаёт (код 0) или изменяет группу с её действиями; возвращает её код.
     */
    public int update( BGSActionGroup group ) throws SQLException {
        // Any id of zero or below means a new group: for example, id 0 runs the INSERT and the
        // group object takes the generated key, so the link rows below and the caller see the real
        // id.
        if( group.getId() <= 0 ) {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO bgs_action_group (title) VALUES (?)", Statement.RETURN_GENERATED_KEYS ) ) {
                ps.setString( 1, group.getTitle() );
                ps.executeUpdate();
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    rs.next();
                    group.setId( rs.getInt( 1 ) );
                }
            }
        }
        else {
            try( PreparedStatement ps = con.prepareStatement( "UPDATE bgs_action_group SET title=? WHERE id=?" ) ) {
                ps.setString( 1, group.getTitle() );
                ps.setInt( 2, group.getId() );
                ps.executeUpdate();
            }
        }
        // The action set is replaced rather than merged: all old rows go and then every listed
        // action is inserted, so an empty list leaves the group with no actions.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM bgs_action_group_action WHERE group_id=?" ) ) {
            ps.setInt( 1, group.getId() );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO bgs_action_group_action (group_id, mid, action_id) VALUES (?, ?, ?)" ) ) {
            for( BGSAction action : group.getActions() ) {
                ps.setInt( 1, group.getId() );
                ps.setString( 2, action.mid );
                ps.setInt( 3, action.actionID );
                ps.executeUpdate();
            }
        }
        return group.getId();
    }

    /**
     * Удаляет группу, её действия и её место в наборах разрешений.
     */
    public void delete( int id ) throws SQLException {
        // Link rows are deleted before the group row itself.
        for( String query : new String[] { "DELETE FROM bgs_action_group_action WHERE group_id=?",
                                           "DELETE FROM permission_kit_action_group WHERE group_id=?", "DELETE FROM bgs_action_group WHERE id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }
}
