package ru.seltevo.bgbilling.kernel.tariff.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифные планы (tariff_plan).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService" )
public class TariffServiceImpl
    extends AbstractService
    implements TariffService {

    @Override
    public List<IdTitle> tariffPlanTitles() throws BGException {
        try {
            return ServerUtils.idTitleList( getConnection(), "SELECT id, title FROM tariff_plan ORDER BY title, id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
