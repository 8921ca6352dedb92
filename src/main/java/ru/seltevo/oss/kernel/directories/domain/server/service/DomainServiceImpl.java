package ru.seltevo.oss.kernel.directories.domain.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

/**
 * Домены (domain; parent_id 0 - домен верхнего уровня).
 */
@WebService( endpointInterface = "ru.seltevo.oss.kernel.directories.domain.common.service.DomainService" )
public class DomainServiceImpl
    extends AbstractService
    implements DomainService {

    @Override
    public Domain domainTree() throws BGException {
        try {
            List<Domain> domains = new ArrayList<>();
            try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title, parent_id FROM domain ORDER BY title, id" );
                 ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    Domain domain = new Domain();
                    domain.setId( rs.getInt( 1 ) );
                    domain.setTitle( rs.getString( 2 ) );
                    domain.setParentId( rs.getInt( 3 ) );
                    domains.add( domain );
                }
            }
            Domain root = new Domain();
            root.setTitle( "Домены" );
            for( Domain domain : domains ) {
                domains.stream().filter( parent -> parent.getId() == domain.getParentId() ).findFirst().orElse( root ).getChildren().add( domain );
            }
            return root;
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
