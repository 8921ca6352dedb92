/*
 * Serves the user list and contract-parameter permission data as a web service, using the
 * connection of the current call from AbstractService. SQL failures become BGException through
 * error. contractParameters merges every contract_parameter row with two defaults from the server
 * setup into one JSON object.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService")
public class UserServiceImpl extends AbstractService implements UserService {

    @Override
    public List<User> listUsers() throws BGException {
        try {
            // Users come back in UserDao.list order: by name, then by login.
            return new UserDao( getConnection() ).list();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public JSONObject contractParameters( int userId ) throws BGException {
        JSONArray parameters = new JSONArray();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title FROM contract_parameter ORDER BY id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                // Each row becomes an object with id and title keys, and the array keeps the
                // query's id order.
                parameters.put( new JSONObject().put( "id", rs.getInt( 1 ) ).put( "title", rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
        Setup setup = Setup.getSetup();
        // Both defaults are 1 when not configured. They are sent as strings, so the client
        // receives "1" rather than the number 1.
        return new JSONObject().put( "userDefaultRead", String.valueOf( setup.getInt( "permission.parameter.read.default", 1 ) ) )
            .put( "userDefaultWrite", String.valueOf( setup.getInt( "permission.parameter.write.default", 1 ) ) )
            .put( "contractParameters", parameters );
    }
}
