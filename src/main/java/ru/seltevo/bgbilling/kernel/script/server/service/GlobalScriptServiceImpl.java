/*
 * Web-service endpoint for global scripts. It lists, saves and deletes script links through
 * GlobalScriptDao. It can also run a script by id and return everything the script printed.
 * Database failures are converted by AbstractService.error. Failures of the script itself are not
 * thrown; they become part of the returned text.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.server.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.GlobalScriptExecutor;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptDao;
import ru.seltevo.bgbilling.server.util.Setup;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService")
public class GlobalScriptServiceImpl extends AbstractService implements GlobalScriptService {

    @Override
    public List<GlobalScriptLink> getGlobalScriptLinkList() throws BGException {
        try {
            return new GlobalScriptDao( getConnection() ).list();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void updateGlobalScriptLink( GlobalScriptLink link ) throws BGException {
        try {
            new GlobalScriptDao( getConnection() ).update( link );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteGlobalScriptLink( int id ) throws BGException {
        try {
            new GlobalScriptDao( getConnection() ).delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String executeGlobalScript( int id ) throws BGException {
        GlobalScript script;
        try {
            // Only loading is guarded by the SQLException catch. Running the script uses a second
            // getConnection() call and has its own catch.
            script = GlobalScriptExecutor.load( getConnection(), id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
        // The script prints into out, and all of that text collects in the StringWriter that is
        // returned at the end.
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter( text );
        try {
            script.execute( Setup.getSetup(), getConnection(), out );
        }
        catch( Exception e ) {
            // ошибка скрипта - часть его вывода
            out.println();
            e.printStackTrace( out );
        }
        // Flushes the writer so that all printed text is in the buffer before it is read.
        out.flush();
        return text.toString();
    }

    @Override
    public String getInterfaceName() {
        // Gives the fully qualified name of GlobalScript, the type that this service names as its
        // script interface.
        return GlobalScript.class.getName();
    }

    /** Класс скрипта может наследовать любой класс. */
    @Override
    public String getSuperclassName() {
        return Object.class.getName();
    }
}
