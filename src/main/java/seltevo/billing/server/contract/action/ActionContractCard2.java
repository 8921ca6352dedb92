/*
 * Produces one contract card in one of three ways. The contract data and the card template are
 * loaded first, so a missing contract or card fails before any output is produced. A non-blank
 * maildest takes priority and mails the PDF. Otherwise a PDF content type streams the PDF bytes,
 * and any other request adds page images to the XML response.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractCardManager;

import java.io.OutputStream;

import org.w3c.dom.Document;

import ru.seltevo.common.Utils;

/**
 * Карточка type договора cid: страницы для просмотра (&lt;page&gt; с изображениями); при
 * contentType=application/pdf - сам PDF в ответе; при maildest - отправка PDF на этот адрес.
 */
public class ActionContractCard2 extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int contractId = getIntParameter( "cid", 0 );
        String type = getParameter( "type" );
        ContractCardManager manager = new ContractCardManager( con );
        Document data = manager.contractData( contractId );
        String template = manager.template( type );

        String mailDest = getParameter( "maildest" );
        if( Utils.notBlankString( mailDest ) ) {
            String title = data.getDocumentElement().getAttribute( "title" );
            // Subject and attachment name both come from the contract title; a title A-1 gives the
            // file name contract_A-1.pdf.
            ContractCardManager.mail( moduleSetup, mailDest.trim(), "Карточка договора " + title, manager.pdf( data, template ),
                                      "contract_" + title + ".pdf" );
        }
        else if( "application/pdf".equals( getParameter( "contentType" ) ) ) {
            // The whole PDF is built before the response stream is opened, so a rendering error is
            // thrown before any bytes are written.
            byte[] pdf = manager.pdf( data, template );
            // ответ пишется в поток сам, без XML
            request.setAttribute( "contentType", "binary" );
            // The try block closes the response stream once the bytes have been written.
            try( OutputStream out = response.getOutputStream() ) {
                out.write( pdf );
            }
        }
        else {
            manager.pages( data, template, rootNode );
        }
    }
}
