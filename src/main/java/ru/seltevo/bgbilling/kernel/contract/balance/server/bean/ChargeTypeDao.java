/*
 * Reads charge types as id/title pairs, sorted by title, from the connection given at
 * construction. The connection is never closed here.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;

/**
 * Типы начислений (charge_type).
 */
public class ChargeTypeDao {

    private final Connection con;

    public ChargeTypeDao( Connection con ) {
        this.con = con;
    }

    /**
     * Типы по названию: с битами flag (null - любые), с родителем parentId, если не allLevels.
     */
    public List<ChargeType> list( Integer flag, int parentId, boolean allLevels ) throws SQLException {
        List<ChargeType> result = new ArrayList<>();
        // flag is bound three times: once for the NULL test, once as the mask and once as the
        // value compared. Only types with every bit of flag set match. For example, flag 1 matches
        // flags 1 and 3 but not 2. When allLevels is true, the OR skips the parent_id check.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM charge_type WHERE (? IS NULL OR flags & ? = ?)"
                                                          + " AND (? OR parent_id=?) ORDER BY title" ) ) {
            ps.setObject( 1, flag );
            ps.setObject( 2, flag );
            ps.setObject( 3, flag );
            ps.setBoolean( 4, allLevels );
            ps.setInt( 5, parentId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ChargeType type = new ChargeType();
                    type.setId( rs.getInt( 1 ) );
                    type.setTitle( rs.getString( 2 ) );
                    result.add( type );
                }
            }
        }
        return result;
    }
}
