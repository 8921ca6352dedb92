/*
 * Reads users from the user table, along with each user's admin flag and role, over a connection
 * the caller passes in. This class never closes that connection. Each method prepares its own
 * statement and closes it, with its result set, before returning. list also feeds userInfoList, so
 * both return users in the same order.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;

/**
 * Пользователи (user) и их роли (role).
 */
public class UserDao {

    private final Connection con;

    public UserDao( Connection con ) {
        this.con = con;
    }

    /**
     * Пользователи по имени.
     */
    public List<User> list() throws SQLException {
        List<User> result = new ArrayList<>();
        // Rows are sorted by name, and by login where names are equal. An empty table gives an
        // empty list, not null.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, login, name FROM user ORDER BY name, login" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                result.add( new User( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
            }
        }
        return result;
    }

    /**
     * Справочник пользователей.
     */
    public List<UserInfo> userInfoList() throws SQLException {
        List<UserInfo> result = new ArrayList<>();
        // Reuses list instead of running a second query, so the order and the set of users match
        // list exactly.
        for( User user : list() ) {
            result.add( new UserInfo( user.getId(), user.getLogin(), user.getTitle() ) );
        }
        return result;
    }

    public boolean isAdmin( int userId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT admin FROM user WHERE id=?" ) ) {
            ps.setInt( 1, userId );
            try( ResultSet rs = ps.executeQuery() ) {
                // A missing user gives false, and so does an admin value of 0 or below. Any
                // positive value, for example 2, counts as admin.
                return rs.next() && rs.getInt( 1 ) > 0;
            }
        }
    }

    /**
     * Роль пользователя без наборов, либо null.
     */
    public Role getRole( int userId ) throws SQLException {
        // The inner join drops users whose role_id matches no role row. Those users get null, the
        // same as an unknown user id.
        try( PreparedStatement ps = con.prepareStatement( "SELECT r.id, r.title FROM user AS u JOIN role AS r ON r.id=u.role_id WHERE u.id=?" ) ) {
            ps.setInt( 1, userId );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? new Role( rs.getInt( 1 ), rs.getString( 2 ) ) : null;
            }
        }
    }
}
