package ru.seltevo.bgbilling.kernel.module.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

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
    public List<Service> serviceList( int mid ) throws BGException {
        List<Service> result = new ArrayList<>();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title FROM service WHERE ?=0 OR mid=? ORDER BY title, id" ) ) {
            ps.setInt( 1, mid );
            ps.setInt( 2, mid );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( new Service( rs.getInt( 1 ), rs.getString( 2 ) ) );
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
