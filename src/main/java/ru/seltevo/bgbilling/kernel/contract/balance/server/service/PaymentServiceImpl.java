/*
 * Web service endpoint for payment types. It queries payment_type directly on the service
 * connection, without a DAO, and returns id/title pairs sorted by title.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService")
public class PaymentServiceImpl extends AbstractService implements PaymentService {

    @Override
    public List<PaymentType> paymentTypeList( Integer flag, int parentId ) throws BGException {
        List<PaymentType> result = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title FROM payment_type WHERE parent_id=? AND flags & ?=? ORDER BY title" ) ) {
            // A null flag becomes mask 0, and flags & 0 = 0 holds for every row, so every type
            // under parentId is returned. Any other mask, such as 4, keeps only types with all
            // those bits set. parent_id is always filtered, so there is no all-levels mode here.
            int mask = flag == null ? 0 : flag;
            ps.setInt( 1, parentId );
            ps.setInt( 2, mask );
            ps.setInt( 3, mask );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    PaymentType type = new PaymentType();
                    type.setId( rs.getInt( 1 ) );
                    type.setTitle( rs.getString( 2 ) );
                    result.add( type );
                }
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
        return result;
    }
}
