/*
 * Singleton holding one DBInfo for the current connection. That DBInfo fetches the server version
 * with the admin/ServerInfo request on first use and caches it.
 */
package seltevo.billing.module.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import seltevo.billing.module.admin.TransferManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Сведения о сервере, к которому подключён клиент.
 */
public class DBInfoManager {

    private static final DBInfoManager MANAGER = new DBInfoManager();

    private final DBInfo activeDBInfo = new DBInfo();

    private DBInfoManager() {
    }

    public static DBInfoManager getManager() {
        return MANAGER;
    }

    /**
     * Сведения о текущем подключении.
     */
    public DBInfo getActiveDBInfo() {
        return activeDBInfo;
    }

    /**
     * Сведения об одном подключении; версия сервера запрашивается один раз, при первом
     * обращении.
     */
    public static class DBInfo {

        private String serverVersion;

        /**
         * Версия сервера из ответа XML-действия admin/ServerInfo:
         * &lt;data status="ok"&gt;&lt;server version="..."/&gt;&lt;/data&gt;.
         */
        public synchronized String getServerVersion() throws BGException {
            // The method is synchronized, so callers racing on the first call send one request.
            // After a failed request the field stays null, and the next call asks again.
            if( serverVersion == null ) {
                Document doc = TransferManager.getDocument( new Request().setModule( "admin" ).setAction( "ServerInfo" ) );
                Element root = doc.getDocumentElement();
                // For any status other than ok, the root element's text becomes the error message.
                if( !"ok".equals( root.getAttribute( "status" ) ) ) {
                    throw new BGMessageException( root.getTextContent() );
                }
                NodeList servers = doc.getElementsByTagName( "server" );
                // Only the first server element counts; a missing element or an empty version
                // throws instead of being cached.
                String version = servers.getLength() > 0 ? ((Element)servers.item( 0 )).getAttribute( "version" ) : "";
                if( version.isEmpty() ) {
                    throw new BGMessageException( "Сервер не сообщил свою версию" );
                }
                serverVersion = version;
            }
            return serverVersion;
        }
    }
}
