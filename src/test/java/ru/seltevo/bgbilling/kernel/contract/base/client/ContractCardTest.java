/*
 * Tests the contract card tab against one contract that is created once for the whole class. The
 * test covers the rendered pages, the raw XML, the PDF bytes, and sending the card by mail to an
 * in-process GreenMail SMTP server. The card panel and the SMTP server are shared static state set
 * up in @BeforeAll, and the server is stopped in @AfterAll. The last test checks that the e-mail
 * dialog reports an address entered with Enter exactly once.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.common.client.BGEmailDialog;
import ru.seltevo.common.client.BGUComboBox;
import seltevo.billing.module.common.AWTViewer;

/**
 * Вкладка "Карточки" карточки договора: страницы, XML, PDF и письмо с карточкой.
 */
public class ContractCardTest extends ClientTestBase {

    private static final GreenMail smtp = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ).dynamicPort() );

    private static int contractId;
    private static ContractPanel_Card2 cards;

    @BeforeAll
    public static void open() throws Exception {
        // Started before any test so a card can be mailed; every test in the class shares this one
        // server.
        smtp.start();
        contractId = ContractTestData.contract( "К-100", "12" );
        ContractEditor editor = show( edt( () -> new ContractEditor( contractId ) ) );
        // The card component is taken from the card tab's private "cards" field, and all tests
        // work on it.
        cards = edt( () -> field( editor.chooseTab( ContractPanel_Card.class.getName() ), "cards" ) );
    }

    @AfterAll
    public static void stopSmtp() {
        smtp.stop();
    }

    @Test
    public void showCardPages() throws Exception {
        BGUComboBox<?> card = field( cards, "card" );
        AWTViewer viewer = field( cards, "viewer" );
        BGControlPanelPages pages = field( cards, "pagePanel" );
        assertEquals( "Карточка договора", edt( () -> String.valueOf( card.getSelectedItem() ) ) );
        // The card of this contract renders as a single page.
        assertEquals( 1, (int)edt( viewer::getNumberOfPages ) );
        assertEquals( 1, (int)edt( pages::getPageIndex ) );
    }

    @Test
    public void showRawXml() throws Exception {
        JTextArea xml = field( cards, "xmlText" );
        JButton button = field( cards, "xmlButton" );
        edt( () -> button.doClick() );
        // The note "Примечание К-100" comes from ContractTestData, which shows that the XML is
        // built from this contract's parameters.
        assertTrue( xml.getText().contains( "<contract" ) && xml.getText().contains( "Примечание К-100" ), xml.getText() );
    }

    @Test
    public void cardAsPdfAndByMail() throws Exception {
        Request request = new Request().setModule( "contract" ).setAction( "ContractCard2" ).setAttribute( "cid", contractId )
            .setAttribute( "type", "main" );
        // With contentType application/pdf the card comes back as bytes, and a PDF starts with the
        // four bytes "%PDF".
        byte[] pdf = edt( () -> cards.getBytes( request.setAttribute( "contentType", "application/pdf" ) ) );
        assertEquals( "%PDF", new String( pdf, 0, 4 ) );

        // Set before the request so the mail that is sent goes to GreenMail's dynamic port.
        System.setProperty( "mail.smtp.port", String.valueOf( smtp.getSmtp().getPort() ) );
        // The same request object is reused. Clearing contentType and adding maildest makes the
        // server mail the card and return a status document.
        request.setAttribute( "contentType", null ).setAttribute( "maildest", "client@example.com" );
        Document doc = edt( () -> cards.getDocument( request ) );
        assertTrue( edt( () -> ClientUtils.checkStatus( doc ) ) );
        MimeMessage message = smtp.getReceivedMessages()[0];
        assertEquals( "Карточка договора К-100", message.getSubject() );
        ByteArrayOutputStream attachment = new ByteArrayOutputStream();
        ((MimeMultipart)message.getContent()).getBodyPart( 1 ).getInputStream().transferTo( attachment );
        assertEquals( "%PDF", new String( attachment.toByteArray(), 0, 4 ) );
    }

    @Test
    public void emailAddressReportedOnce() throws Exception {
        List<Object> sent = new ArrayList<>();
        edt( () -> {
            BGEmailDialog dialog = new BGEmailDialog();
            dialog.addPropertyChangeListener( "selectEmail", e -> sent.add( e.getNewValue() ) );
            JTextField address = component( dialog, JTextField.class );
            address.setText( "client@example.com" );
            // Enter в поле адреса
            address.postActionEvent();
        } );
        // An exact one-element list fails if the Enter press fires "selectEmail" twice or not at
        // all.
        assertEquals( List.of( "client@example.com" ), sent );
    }
}
