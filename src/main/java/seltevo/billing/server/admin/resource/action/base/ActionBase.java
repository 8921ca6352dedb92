/*
 * Base for the XML actions. init stores the request, an optional response stream, the database
 * connection, the module setup and the response document, takes the document's root element as the
 * place where results go, and reads the module code from parameter mid. A subclass's doAction then
 * reads parameters through the getters, all of which read request attributes, and builds its
 * output with createElement and addListItem. init must run before anything else, because every
 * helper uses the fields it sets.
 */
package seltevo.billing.server.admin.resource.action.base;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Базовое XML-действие: параметры запроса, соединение с БД, код модуля и документ ответа
 * &lt;data status="ok"&gt;, в корень которого действие добавляет свои элементы.
 */
public abstract class ActionBase {

    /**
     * Поток ответа для действий, которые пишут ответ сами (атрибут запроса contentType=binary).
     */
    public interface Response {
        /**
         * Actions that write their own bytes use this instead of filling the XML document.
         */
        OutputStream getOutputStream() throws IOException;
    }

    protected Request request;
    protected Response response;
    /**
     * The caller supplies the connection, and none of the actions here close it.
     */
    protected Connection con;
    protected int mid;
    protected DefaultServerSetup moduleSetup;
    protected Document document;
    protected Element rootNode;

    public ActionBase() {
    }

    public void init( Request request, Response response, Connection con, DefaultServerSetup moduleSetup, Document document ) {
        this.request = request;
        this.response = response;
        this.con = con;
        this.moduleSetup = moduleSetup;
        this.document = document;
        this.rootNode = document.getDocumentElement();
        // mid falls back to 0 when it is absent; ActionCostMap rejects any value of 0 or less.
        this.mid = getIntParameter( "mid", 0 );
    }

    public abstract void doAction() throws Exception;

    public String getParameter( String name ) {
        return request.getAttribute( name );
    }

    public int getIntParameter( String name, int def ) {
        return Utils.parseInt( getParameter( name ), def );
    }

    public long getLongParameter( String name, long def ) {
        return Utils.parseLong( getParameter( name ), def );
    }

    /**
     * Дата в формате дд.мм.гггг, либо null, если её нет или она не разбирается.
     */
    public Date getDateParameter( String name ) {
        String value = getParameter( name );
        if( Utils.isBlankString( value ) ) {
            return null;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Non-lenient parsing rejects an impossible day of the month instead of rolling it over
        // into the next month.
        SimpleDateFormat format = new SimpleDateFormat( TimeUtils.DATE_FORMAT );
        format.setLenient( false );
        try {
            // The value is trimmed so that surrounding spaces do not fail the parse;
            // DateFormat.parse also accepts trailing text after a valid date.
            return format.parse( value.trim() );
        }
        catch( ParseException e ) {
            return null;
        }
    }

    public Element createElement( Element parent, String name ) {
        Element element = document.createElement( name );
        // The new element becomes the last child of parent and is returned, so the caller can set
        // attributes on it or nest more elements under it.
        parent.appendChild( element );
        return element;
    }

    public Element addListItem( Element parent, String id, String title ) {
        Element item = createElement( parent, "item" );
        item.setAttribute( "id", id );
        item.setAttribute( "title", title );
        return item;
    }
}
