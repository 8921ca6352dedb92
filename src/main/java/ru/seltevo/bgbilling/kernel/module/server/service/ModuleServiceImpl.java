package ru.seltevo.bgbilling.kernel.module.server.service;

import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Экземпляры модулей (module) и установленные плагины (plugin).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService" )
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService {

    @Override
    public List<BGModule> moduleList() throws BGException {
        try {
            return ServerUtils.idTitleList( getConnection(), BGModule::new, "SELECT id, title FROM module ORDER BY id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }

    @Override
    public List<BGInstalledModule> installedPluginList() throws BGException {
        try {
            return ServerUtils.idTitleList( getConnection(), BGInstalledModule::new, "SELECT id, title FROM plugin ORDER BY id" );
        }
        catch( SQLException e ) {
            throw new BGException( e );
        }
    }
}
