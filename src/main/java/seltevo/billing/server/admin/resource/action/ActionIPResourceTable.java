/*
 * Streams a table of IP resources straight to the HTTP response as XML. This makes it the
 * exception among these actions, which otherwise build a DOM under rootNode. The "status"
 * parameter picks the source: "free" gives free ranges on a date, "busy" gives used ranges
 * filtered by address, and any other value gives all resources filtered by address. Each resource
 * becomes one row carrying its id, period, the two ends as dotted addresses, and item_id.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;

import java.io.IOException;
import java.util.Calendar;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionIPResourceTable extends ActionBase {

    public ActionIPResourceTable() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        // The default is -1, so a request without category_id fails the check below. An explicit 0
        // is accepted.
        int categoryId = getIntParameter( "category_id", -1 );
        Calendar onDate = TimeUtils.convertDateToCalendar( getDateParameter( "on_date" ) );
        String status = getParameter( "status" );

        String fromNumber = getParameter( "range1" );
        String toNumber = getParameter( "range2" );
        String net = getParameter( "net" );
        String mask = getParameter( "mask" );
        // In mask mode ip1 and ip2 carry the net and the mask values, and maskMode is passed on
        // with them so the manager can tell the two forms apart.
        boolean maskMode = net != null;
        long ip1;
        long ip2;
        if( maskMode ) {
            ip1 = Utils.parseLong( net, 0 );
            ip2 = Utils.parseLong( mask, 0 );
        }
        else {
            ip1 = Utils.parseLong( fromNumber, 0 );
            ip2 = Utils.parseLong( toNumber, 0 );
        }
        if( categoryId >= 0 && mid > 0 && !Utils.isBlankString( status ) ) {

            IPNResourceManager resourceManager = new IPNResourceManager( con, mid );
            Iterable<IPResourceRange> resourceList = null;

            // The "free" branch uses neither the address filter nor maskMode.
            if( status.equals( "free" ) ) {
                resourceList = resourceManager.getFreeResourceIterator( categoryId, onDate );
            }
            else if( status.equals( "busy" ) ) {
                resourceList = resourceManager.getBusyResourceIterator( categoryId, onDate, ip1, ip2, maskMode );
            }
            else {
                resourceList = resourceManager.getResourceIterator( categoryId, ip1, ip2, maskMode );
            }

            // fast mode
            try {
                // The request attribute is set before anything is written to the output stream.
                request.setAttribute( "contentType", "binary" );
                //binary mode
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                XMLStreamWriter w = factory.createXMLStreamWriter( response.getOutputStream(), "UTF-8" );

                w.writeStartDocument( "UTF-8", "1.0" );
                w.writeStartElement( "data" );
                w.writeAttribute( "status", "ok" );
                w.writeStartElement( "table" );
                // The elements nest as data > table > data > row. The three writeEndElement calls
                // after the loop close them in reverse order: data, then table, then data.
                w.writeStartElement( "data" );

                for( IPResourceRange resource : resourceList ) {
                    w.writeStartElement( "row" );
                    w.writeAttribute( "id", String.valueOf( resource.getId() ) );

                    w.writeAttribute( "period", TimeUtils.formatPeriod( resource.getDateFrom(), resource.getDateTo() ) );

                    w.writeAttribute( "ip1", IPUtils.convertLongIpToString( resource.getIp1() ) );
                    w.writeAttribute( "ip2", IPUtils.convertLongIpToString( resource.getIp2() ) );

                    w.writeAttribute( "item_id", String.valueOf( resource.getItemId() ) );

                    w.writeEndElement();
                }

                w.writeEndElement();
                w.writeEndElement();
                w.writeEndElement();
                w.writeEndDocument();

                w.flush();
            }
            catch( XMLStreamException e ) {
                // Stream errors caused by an IOException are swallowed without printing. No error
                // here is rethrown, so the client may get a cut-off document.
                if( !(e.getCause() instanceof IOException) ) {
                    e.printStackTrace();
                }
            }
            catch( IOException e ) {
                e.printStackTrace();
            }
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
