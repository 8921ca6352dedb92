package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Права пользователей: роль пользователя (user_role) и её наборы прав (role_permission_kit,
 * permission_kit). Администратор - пользователь 1.
 */
public class PermissionOfRoles {

    public static boolean isAdmin( int userId ) {
        return userId == 1;
    }

    public static Optional<Role> getRoleByUserId( int userId ) throws SQLException {
        try( Connection con = Setup.getSetup().getDBConnection() ) {
            Role role = new Role();
            try( PreparedStatement ps = ServerUtils.prepare( con, "SELECT role_id FROM user_role WHERE user_id=?", userId );
                 ResultSet rs = ps.executeQuery() ) {
                if( !rs.next() ) {
                    return Optional.empty();
                }
                role.setId( rs.getInt( 1 ) );
            }
            try( PreparedStatement ps = ServerUtils.prepare( con, "SELECT k.id, k.title, k.domain_ids FROM role_permission_kit rk"
                                                                  + " JOIN permission_kit k ON k.id=rk.kit_id WHERE rk.role_id=?", role.getId() );
                 ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    PermissionKit kit = new PermissionKit();
                    kit.setId( rs.getInt( 1 ) );
                    kit.setTitle( rs.getString( 2 ) );
                    kit.setDomenIds( Utils.toIntegerList( rs.getString( 3 ) ) );
                    role.getPermissionKits().add( kit );
                }
            }
            return Optional.of( role );
        }
    }
}
