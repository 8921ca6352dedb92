package ru.seltevo.oss.kernel.directories.domain.server.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

@WebService( endpointInterface = "ru.seltevo.oss.kernel.directories.domain.common.service.DomainService" )
public class DomainServiceImpl
    extends AbstractService
    implements DomainService {

    @Override
    public List<Domain> domainList() throws BGException {
        return new TariffDao( getConnection() ).list( "SELECT id, parent_id AS parentId, title FROM domain ORDER BY title", TariffDao.bean( Domain.class ) );
    }
}
