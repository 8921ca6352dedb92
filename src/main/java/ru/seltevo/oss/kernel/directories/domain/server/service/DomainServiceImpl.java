/*
 * Exposes DomainService as a web service. domainTree builds a DomainDao on the AbstractService
 * connection and returns its tree, turning any SQLException into a BGException through error(e).
 */
package ru.seltevo.oss.kernel.directories.domain.server.service;

import java.sql.SQLException;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import ru.seltevo.oss.kernel.directories.domain.server.bean.DomainDao;

@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.domain.common.service.DomainService")
public class DomainServiceImpl extends AbstractService implements DomainService {

    @Override
    public Domain domainTree() throws BGException {
        try {
            // The tree is rebuilt from the table on every call and returned as one object with
            // nested children lists.
            return new DomainDao( getConnection() ).tree();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }
}
