package ru.seltevo.bgbilling.kernel.module.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.ServerUtils;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService" )
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService {

    @Override
    public List<BGModule> moduleList() throws BGException {
        List<BGModule> result = new ArrayList<>();
        try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery( "SELECT id, title FROM module ORDER BY id" ) ) {
            while( rs.next() ) {
                result.add( new BGModule( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e ) {
            logError( e );
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
        return result;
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
