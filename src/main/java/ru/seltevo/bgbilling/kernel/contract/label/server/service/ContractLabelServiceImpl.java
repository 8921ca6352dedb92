package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService" )
public class ContractLabelServiceImpl
    extends AbstractService
    implements ContractLabelService {

    @Override
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int contractId, boolean onlySelected ) throws BGException {
        List<ContractLabelTreeItem> result = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT l.id, l.parent_id, l.title, ll.cid IS NOT NULL FROM contract_label l"
                                                                      + " LEFT JOIN contract_label_link ll ON ll.label_id=l.id AND ll.cid=?"
                                                                      + (onlySelected ? " WHERE ll.cid IS NOT NULL" : "") + " ORDER BY l.title, l.id" ) ) {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ContractLabelTreeItem item = new ContractLabelTreeItem();
                    item.setId( rs.getInt( 1 ) );
                    item.setParentId( rs.getInt( 2 ) );
                    item.setTitle( rs.getString( 3 ) );
                    item.setSelected( rs.getBoolean( 4 ) );
                    result.add( item );
                }
            }
        }
        catch( SQLException e ) {
            logError( e );
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
        return result;
    }
}
