/*
 * Stores permission kits: a kit row with a title, a description and four list fields kept as
 * strings, plus link tables for single actions, action groups and roles. items gives a summary of
 * each kit with counts, and get rebuilds one whole kit, drawing group contents from
 * ActionGroupDao. update writes the row and then rebuilds the action and group links. update and
 * delete share deleteContent to clear those links. Every call works on the connection passed in
 * and leaves commit or rollback to its owner.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.Utils;

/**
 * Наборы разрешений (permission_kit), их действия (permission_kit_action), группы действий
 * (permission_kit_action_group) и роли (role_permission_kit).
 */
public class PermissionKitDao {

    private final Connection con;

    public PermissionKitDao( Connection con ) {
        this.con = con;
    }

    /**
     * Наборы по названию с числом действий, групп действий и ролей.
     */
    public List<PermissionKitItem> items() throws SQLException {
        List<PermissionKitItem> result = new ArrayList<>();
        // Each count is a correlated subquery per kit, so a kit with no actions, groups or roles
        // still appears with zeros; kits come ordered by title, then id.
        try( PreparedStatement ps = con.prepareStatement( "SELECT k.id, k.title, k.description,"
            + " (SELECT COUNT(*) FROM permission_kit_action AS a WHERE a.kit_id=k.id),"
            + " (SELECT COUNT(*) FROM permission_kit_action_group AS g WHERE g.kit_id=k.id),"
            + " (SELECT COUNT(*) FROM role_permission_kit AS r WHERE r.kit_id=k.id)"
            + " FROM permission_kit AS k ORDER BY k.title, k.id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                PermissionKitItem item = new PermissionKitItem();
                item.setId( rs.getInt( 1 ) );
                item.setTitle( rs.getString( 2 ) );
                item.setDescription( rs.getString( 3 ) );
                item.setActionCount( rs.getInt( 4 ) );
                item.setActionGroupCount( rs.getInt( 5 ) );
                item.setRoleCount( rs.getInt( 6 ) );
                result.add( item );
            }
        }
        return result;
    }

    /**
     * Набор со всем содержимым, либо null.
     */
    public PermissionKit get( int id ) throws SQLException {
        PermissionKit kit = null;
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, description, domain_ids, contract_labels, pids, contract_objects"
            + " FROM permission_kit WHERE id=?" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                if( !rs.next() ) {
                    return null;
                }
                kit = new PermissionKit();
                kit.setId( rs.getInt( 1 ) );
                kit.setTitle( rs.getString( 2 ) );
                kit.setDescription( rs.getString( 3 ) );
                // The list columns are parsed through Utils: domains and contract labels into
                // integer lists, pids and contract objects into plain lists. update writes them
                // back with Utils.toString.
                kit.setDomenIds( Utils.toIntegerList( rs.getString( 4 ) ) );
                kit.setContractLabels( Utils.toIntegerList( rs.getString( 5 ) ) );
                kit.setPids( Utils.toList( rs.getString( 6 ) ) );
                kit.setContractObjects( Utils.toList( rs.getString( 7 ) ) );
            }
        }
        // Reached only when the kit row exists, since a missing row returned null above, so kit is
        // non-null here.
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid, action_id FROM permission_kit_action WHERE kit_id=? ORDER BY mid, action_id" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    kit.getActions().add( new BGSAction( rs.getString( 1 ), rs.getInt( 2 ) ) );
                }
            }
        }
        // Only group ids are read here. Full groups with their actions come from
        // ActionGroupDao.list and are kept when linked to this kit, so a linked id with no group
        // row is dropped and the groups follow list's title order.
        Set<Integer> groupIds = new HashSet<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT group_id FROM permission_kit_action_group WHERE kit_id=?" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    groupIds.add( rs.getInt( 1 ) );
                }
            }
        }
        for( BGSActionGroup group : new ActionGroupDao( con ).list() ) {
            if( groupIds.contains( group.getId() ) ) {
                kit.getActionGroups().add( group );
            }
        }
        return kit;
    }

    /**
     * Создаёт (код 0) или изменяет набор со всем содержимым; возвращает его код.
     */
    public int update( PermissionKit kit ) throws SQLException {
        // An id of zero or below creates a kit: for example, a new kit with id 0 runs the INSERT
        // and then takes the generated key.
        boolean insert = kit.getId() <= 0;
        String query = insert
            ? "INSERT INTO permission_kit (title, description, domain_ids, contract_labels, pids, contract_objects) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE permission_kit SET title=?, description=?, domain_ids=?, contract_labels=?, pids=?, contract_objects=? WHERE id=?";
        // Generated keys are requested for both statements but read only after an insert; the
        // UPDATE binds the kit id as its seventh parameter.
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, kit.getTitle() );
            // A null description is stored as an empty string; the other fields go as given.
            ps.setString( 2, kit.getDescription() == null ? "" : kit.getDescription() );
            ps.setString( 3, Utils.toString( kit.getDomenIds() ) );
            ps.setString( 4, Utils.toString( kit.getContractLabels() ) );
            ps.setString( 5, Utils.toString( kit.getPids() ) );
            ps.setString( 6, Utils.toString( kit.getContractObjects() ) );
            if( !insert ) {
                ps.setInt( 7, kit.getId() );
            }
            ps.executeUpdate();
            if( insert ) {
                try( ResultSet rs = ps.getGeneratedKeys() ) {
                    rs.next();
                    kit.setId( rs.getInt( 1 ) );
                }
            }
        }
        // Links are cleared and rewritten from the kit object, so the stored content is exactly
        // what the kit lists now; role links are left untouched by update.
        deleteContent( kit.getId() );
        try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO permission_kit_action (kit_id, mid, action_id) VALUES (?, ?, ?)" ) ) {
            for( BGSAction action : kit.getActions() ) {
                ps.setInt( 1, kit.getId() );
                ps.setString( 2, action.mid );
                ps.setInt( 3, action.actionID );
                ps.executeUpdate();
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO permission_kit_action_group (kit_id, group_id) VALUES (?, ?)" ) ) {
            for( BGSActionGroup group : kit.getActionGroups() ) {
                ps.setInt( 1, kit.getId() );
                // Only the group id is written; the group's own title and actions are not saved
                // here.
                ps.setInt( 2, group.getId() );
                ps.executeUpdate();
            }
        }
        return kit.getId();
    }

    /**
     * Число ролей, в которые входит набор.
     */
    public int roleCount( int kitId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM role_permission_kit WHERE kit_id=?" ) ) {
            ps.setInt( 1, kitId );
            try( ResultSet rs = ps.executeQuery() ) {
                // COUNT(*) yields one row, so next() finds a value, which is 0 for a kit that is
                // in no role.
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    /**
     * Наборы роли со всем содержимым.
     */
    public List<PermissionKit> roleKits( int roleId ) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        // Ids are collected first and the result set is closed before get runs its own queries for
        // each kit.
        try( PreparedStatement ps = con.prepareStatement( "SELECT kit_id FROM role_permission_kit WHERE role_id=? ORDER BY kit_id" ) ) {
            ps.setInt( 1, roleId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ids.add( rs.getInt( 1 ) );
                }
            }
        }
        List<PermissionKit> result = new ArrayList<>();
        for( int id : ids ) {
            // A link to a kit whose row no longer exists makes get return null and is skipped.
            // Each get runs ActionGroupDao.list anew.
            PermissionKit kit = get( id );
            if( kit != null ) {
                result.add( kit );
            }
        }
        return result;
    }

    /**
     * Удаляет набор, его содержимое и его место в ролях.
     */
    public void delete( int id ) throws SQLException {
        // Action and group links go first, then role links, and the kit row last.
        deleteContent( id );
        for( String query : new String[] { "DELETE FROM role_permission_kit WHERE kit_id=?", "DELETE FROM permission_kit WHERE id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Shared by update and delete; removes action and group links but leaves role links and the
     * kit row.
     */
    private void deleteContent( int id ) throws SQLException {
        for( String query : new String[] { "DELETE FROM permission_kit_action WHERE kit_id=?", "DELETE FROM permission_kit_action_group WHERE kit_id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }
}
