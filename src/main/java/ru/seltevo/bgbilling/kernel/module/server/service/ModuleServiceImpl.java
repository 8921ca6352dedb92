/*
 * Web service endpoint for module data. Each call builds a ModuleDao on the connection from
 * getConnection() and rethrows any SQLException as the exception returned by error(e), so clients
 * see only BGException. Module and installed lists come straight from the DAO, the name lookup
 * filters the full module list in memory, and the service list is queried here directly.
 */
package ru.seltevo.bgbilling.kernel.module.server.service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.module.common.service.ModuleService")
public class ModuleServiceImpl extends AbstractService implements ModuleService {

    @Override
    public List<BGModule> moduleList() throws BGException {
        try {
            return new ModuleDao( getConnection() ).moduleList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<BGModule> moduleByNameList( String name ) throws BGException {
        try {
            // Reads every module and keeps those whose name equals the argument exactly, case
            // included. Several instances may share a name, so the result can hold more than one;
            // no match gives an empty list.
            return new ModuleDao( getConnection() ).moduleList().stream().filter( m -> m.getName().equals( name ) ).toList();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<BGInstalledModule> installedModuleList() throws BGException {
        try {
            // The module and plugin lists differ only in the type constant passed to
            // installedList.
            return new ModuleDao( getConnection() ).installedList( BGInstalledModule.TYPE_MODULE );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<BGInstalledModule> installedPluginList() throws BGException {
        try {
            return new ModuleDao( getConnection() ).installedList( BGInstalledModule.TYPE_PLUGIN );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<Service> serviceList( int mid ) throws BGException {
        List<Service> result = new ArrayList<>();
        // The same mid fills both placeholders. With mid 0, ?=0 is true and every service is
        // returned; with mid 5, only rows with mid=5 remain. Rows sort by title, then by id.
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
            throw error( e );
        }
        return result;
    }
}
