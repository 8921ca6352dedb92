package ru.seltevo.bgbilling.kernel.module.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService" )
public class ModuleServiceImpl
    extends AbstractService
    implements ModuleService {

    @Override
    public List<BGModule> moduleList() throws BGException {
        List<BGModule> result = new ArrayList<>();
        try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery( "SELECT id, title, name FROM module ORDER BY id" ) ) {
            while( rs.next() ) {
                BGModule module = new BGModule( rs.getInt( 1 ), rs.getString( 2 ) );
                module.setName( rs.getString( 3 ) );
                result.add( module );
            }
        }
        catch( SQLException e ) {
            logError( e );
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
        return result;
    }
}
