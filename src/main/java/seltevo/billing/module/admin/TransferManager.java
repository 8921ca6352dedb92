/*
 * Builds a client context for the module named in the request's "module" attribute and returns the
 * document that this context produces for the request.
 */
package seltevo.billing.module.admin;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Отправка XML-действий на сервер от имени вошедшего пользователя.
 */
public class TransferManager {

    public static Document getDocument( Request request ) {
        return new ClientContext( request.getAttribute( "module" ), 0, 0, "" ).getDocument( request );
    }
}
