package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService")
public class ContractLabelServiceImpl extends AbstractService implements ContractLabelService {

    @Override
    public List<ContractLabelTreeItem> getContractLabelTreeItemList( int parentId, boolean recursive ) throws BGException {
        List<ContractLabelTreeItem> all = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, parent_id, title FROM contract_label ORDER BY title" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                ContractLabelTreeItem item = new ContractLabelTreeItem();
                item.setId( rs.getInt( 1 ) );
                item.setParentId( rs.getInt( 2 ) );
                item.setTitle( rs.getString( 3 ) );
                all.add( item );
            }
        }
        catch( SQLException e ) {
            logError( e );
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
        if( parentId < 0 ) {
            return all;
        }
        List<ContractLabelTreeItem> result = new ArrayList<>();
        Set<Integer> parents = new HashSet<>( Set.of( parentId ) );
        for( int size = -1; size != result.size(); ) {
            size = result.size();
            for( ContractLabelTreeItem item : all ) {
                if( parents.contains( item.getParentId() ) && !result.contains( item ) && (recursive || item.getParentId() == parentId) ) {
                    result.add( item );
                    parents.add( item.getId() );
                }
            }
        }
        return result;
    }
}
