/*
 * Serves the personal-cabinet web menu as id/title pairs read straight from the web_menu table
 * over the service's connection.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Веб-меню личного кабинета (web_menu).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService" )
public class BGWebServiceImpl
    extends AbstractService
    implements BGWebService {

    @Override
    public List<IdTitle> webMenuList( boolean flag ) throws BGException {
        try {
            // flag is not used in the query, so both values return every row; sorting by title,
            // then id, gives a fixed order even when titles repeat.
            return ServerUtils.idTitleList( getConnection(), "SELECT id, title FROM web_menu ORDER BY title, id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
