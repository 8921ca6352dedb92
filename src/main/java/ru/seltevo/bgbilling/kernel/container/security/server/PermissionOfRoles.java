package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Права пользователей на сервере: администратор ли пользователь и его роль с наборами
 * разрешений. Читается из БД при каждом обращении, поэтому изменение набора сразу доходит до
 * пользователей его ролей.
 */
public class PermissionOfRoles {

    /**
     * Holds only static methods and has no instances.
     */
    private PermissionOfRoles() {
    }

    public static boolean isAdmin( int userId ) throws BGException {
        // Takes its own connection from Setup. Try-with-resources closes it on every exit,
        // including errors.
        try( Connection con = Setup.getSetup().getDBConnection() ) {
            return new UserDao( con ).isAdmin( userId );
        }
        catch( SQLException e ) {
            // Wrapped directly rather than through AbstractService.error, so nothing is logged
            // here.
            throw new BGException( e );
        }
    }

    /**
     * Роль пользователя с её наборами разрешений; пусто, если роли нет.
     */
    public static Optional<Role> getRoleByUserId( int userId ) throws BGException {
        try( Connection con = Setup.getSetup().getDBConnection() ) {
            Role role = new UserDao( con ).getRole( userId );
            if( role != null ) {
                // Kits are read on the same connection before it closes. A user without a role
                // costs no second query.
                role.setPermissionKits( new PermissionKitDao( con ).roleKits( role.getId() ) );
            }
            return Optional.ofNullable( role );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
