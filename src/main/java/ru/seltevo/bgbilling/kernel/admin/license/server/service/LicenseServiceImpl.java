/*
 * Builds the "about" JSON from a version.properties resource on the classpath plus the running
 * JVM's system properties. The resource is read again on every call. A missing resource is not an
 * error and leaves version and build empty, while a read failure is rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService")
public class LicenseServiceImpl extends AbstractService implements LicenseService {

    @Override
    public String aboutGet() throws BGException {
        Properties version = new Properties();
        try( InputStream in = getClass().getResourceAsStream( "/ru/seltevo/bgbilling/server/version.properties" ) ) {
            // getResourceAsStream returns null when the resource is absent; skipping load then
            // makes every getProperty below fall back to its default.
            if( in != null ) {
                version.load( in );
            }
        }
        catch( IOException e ) {
            throw new BGException( e );
        }
        // клиент и сервер собираются вместе, версия у них одна
        JSONObject build = new JSONObject().put( "version", version.getProperty( "version", "" ) )
            .put( "versionstring", "Биллинг " + version.getProperty( "version", "" ) + " (сборка " + version.getProperty( "build", "" ) + ")" );
        // One JSONObject instance serves as both server and client, so the two always report
        // identical version data.
        return new JSONObject().put( "server", build ).put( "client", build )
            .put( "java", System.getProperty( "java.version" ) )
            .put( "os", System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) ).toString();
    }
}
