/*
 * Answers with one server element whose version attribute is VERSION.
 */
package seltevo.billing.server.admin.action;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

/**
 * Сведения о сервере: &lt;server version="..."/&gt;.
 */
public class ActionServerInfo extends ActionBase {

    /** Версия сервера. */
    public static final String VERSION = "1.0";

    public ActionServerInfo() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        Element server = createElement( rootNode, "server" );
        // The client's DBInfo.getServerVersion reads this attribute and rejects an empty value.
        server.setAttribute( "version", VERSION );
    }
}
