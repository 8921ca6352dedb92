/*
 * Produces contract cards. contractData turns a contract and its parameters into a small XML
 * document, template loads the XSLT stylesheet for a card type, and transform runs that stylesheet
 * straight into an Apache FOP instance that lays out the resulting XSL-FO. pdf collects the
 * laid-out card as PDF bytes, pages renders it with the AWT renderer into PNG page images added
 * under an XML element, and mail sends a PDF as an attachment over SMTP using the module settings.
 * One FopFactory is created on first use and shared by all instances, while each render gets its
 * own user agent.
 */
package seltevo.billing.server.contract.bean;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.area.PageViewport;
import org.apache.fop.render.awt.AWTRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.TimeUtils;

/**
 * Карточки договора: данные договора в XML, шаблон карточки (XSLT из таблицы contract_card,
 * превращающий эти данные в XSL-FO) и её вёрстка Apache FOP - в страницы-изображения, в PDF, и
 * отправка PDF письмом через SMTP-сервер из настроек (mail.smtp.host, mail.smtp.port,
 * mail.from, при необходимости mail.smtp.user и mail.smtp.pswd).
 */
public class ContractCardManager {

    /** Настройка FOP: шрифты системы, чтобы в PDF была кириллица. */
    private static final String FOP_CONFIG = "<fop version=\"1.0\"><renderers><renderer mime=\"application/pdf\"><fonts><auto-detect/></fonts>"
                                             + "</renderer></renderers></fop>";
    /** Масштаб страниц-изображений: 2 - вдвое больше точек, чем пунктов страницы. */
    private static final double PAGE_IMAGE_SCALE = 2;

    /**
     * The factory is created once and shared across threads; it is only reached through
     * fopFactory(), which is synchronized.
     */
    private static FopFactory fopFactory;

    /**
     * This class never closes the connection; whoever created the manager keeps responsibility for
     * it.
     */
    private final Connection con;

    public ContractCardManager( Connection con ) {
        this.con = con;
    }

    private static synchronized FopFactory fopFactory() throws Exception {
        if( fopFactory == null ) {
            // The base URI is the current working directory, so relative resources in templates
            // resolve from there. The configuration is read from FOP_CONFIG in memory.
            fopFactory = FopFactory.newInstance( new File( "." ).toURI(), new ByteArrayInputStream( FOP_CONFIG.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        return fopFactory;
    }

    /**
     * Виды карточек по названию.
     */
    public List<ContractCard> cardList() throws SQLException {
        List<ContractCard> result = new ArrayList<>();
        // The try block closes both the statement and the result set; an empty table gives an
        // empty list.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_card ORDER BY title" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                // The card id is read as a string, matching template(), which binds type with
                // setString.
                result.add( new ContractCard( rs.getString( 1 ), rs.getString( 2 ) ) );
            }
        }
        return result;
    }

    /**
     * Данные договора: &lt;contract id title comment date1 date2&gt; с элементами &lt;parameter id
     * title type&gt;значение&lt;/parameter&gt; по всем параметрам.
     *
     * @throws BGMessageException если договора нет
     */
    public Document contractData( int contractId ) throws Exception {
        // A null result from the DAO becomes a message that shows the requested id.
        Contract contract = new ContractDao( con, 0 ).get( contractId );
        if( contract == null ) {
            throw new BGMessageException( "Договор не найден: " + contractId );
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement( "contract" );
        doc.appendChild( root );
        root.setAttribute( "id", String.valueOf( contract.getId() ) );
        root.setAttribute( "title", contract.getTitle() );
        root.setAttribute( "comment", contract.getComment() );
        // Dates use TimeUtils.DATE_FORMAT, the same pattern that ActionBase.getDateParameter
        // parses.
        root.setAttribute( "date1", TimeUtils.format( contract.getDateFrom(), TimeUtils.DATE_FORMAT ) );
        root.setAttribute( "date2", TimeUtils.format( contract.getDateTo(), TimeUtils.DATE_FORMAT ) );
        // Each parameter becomes one child in the DAO's order, so a template can pick values by
        // id, title or type.
        for( ContractParameter parameter : new ContractParameterDao( con ).list( contractId ) ) {
            Element element = doc.createElement( "parameter" );
            element.setAttribute( "id", String.valueOf( parameter.getId() ) );
            element.setAttribute( "title", parameter.getTitle() );
            element.setAttribute( "type", String.valueOf( parameter.getType() ) );
            // The value is stored as text, so characters such as < are escaped when the document
            // is written rather than read as markup.
            element.setTextContent( parameter.getValue() );
            root.appendChild( element );
        }
        return doc;
    }

    /**
     * Шаблон карточки type.
     *
     * @throws BGMessageException если карточки нет
     */
    public String template( String type ) throws SQLException, BGMessageException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT template FROM contract_card WHERE id=?" ) ) {
            ps.setString( 1, type );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    // Only the first matching row is used; when no row matches, the method falls
                    // through to the exception.
                    return rs.getString( 1 );
                }
            }
        }
        throw new BGMessageException( "Карточка не найдена: " + type );
    }

    /**
     * Карточка в PDF.
     */
    public byte[] pdf( Document data, String template ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FOUserAgent userAgent = fopFactory().newFOUserAgent();
        // newFop writes PDF into out while transform feeds it events, so the bytes are complete
        // only once transform has returned.
        transform( data, template, fopFactory().newFop( MimeConstants.MIME_PDF, userAgent, out ) );
        return out.toByteArray();
    }

    /**
     * Добавляет в parent страницы карточки: &lt;page width height&gt; (размер в пунктах) с
     * изображением PNG в Base64.
     */
    public void pages( Document data, String template, Element parent ) throws Exception {
        FOUserAgent userAgent = fopFactory().newFOUserAgent();
        // The renderer is built directly and set as an override so that its pages can be read back
        // after layout; the AWT preview MIME type needs no output stream.
        AWTRenderer renderer = new AWTRenderer( userAgent, null, false, false );
        renderer.setScaleFactor( PAGE_IMAGE_SCALE );
        userAgent.setRendererOverride( renderer );
        transform( data, template, fopFactory().newFop( MimeConstants.MIME_FOP_AWT_PREVIEW, userAgent ) );
        // Pages are read back by index only after transform has finished, when layout is complete.
        for( int i = 0; i < renderer.getNumberOfPages(); i++ ) {
            PageViewport viewport = renderer.getPageViewport( i );
            BufferedImage image = renderer.getPageImage( i );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each page image is encoded as PNG in memory and then as Base64, so it can be stored
            // as element text.
            ImageIO.write( image, "png", out );
            // The page element is created through the parent's owner document so that it belongs
            // to the response document and not to data.
            Element page = parent.getOwnerDocument().createElement( "page" );
            // область страницы - в тысячных долях пункта
            page.setAttribute( "width", String.valueOf( viewport.getViewArea().getWidth() / 1000. ) );
            // Height uses the same unit as width, so a view area of 842000 gives "842.0".
            page.setAttribute( "height", String.valueOf( viewport.getViewArea().getHeight() / 1000. ) );
            page.setTextContent( Base64.getEncoder().encodeToString( out.toByteArray() ) );
            parent.appendChild( page );
        }
    }

    private static void transform( Document data, String template, Fop fop ) throws Exception {
        // The template is compiled anew on every call, so stylesheet errors are thrown here for
        // each render.
        Transformer transformer = TransformerFactory.newInstance().newTransformer( new StreamSource( new StringReader( template ) ) );
        // The output goes to FOP's SAX handler, so the XSL-FO is never held as text and layout
        // runs as the transform emits events.
        transformer.transform( new DOMSource( data ), new SAXResult( fop.getDefaultHandler() ) );
    }

    /**
     * Отправляет PDF вложением на адрес to.
     *
     * @throws BGMessageException если SMTP-сервер не задан в настройках
     */
    public static void mail( DefaultServerSetup setup, String to, String subject, byte[] pdf, String fileName ) throws Exception {
        // Only the host is required; the port falls back to 25 and the sender address has its own
        // fallback.
        String host = setup.get( "mail.smtp.host", "" );
        if( host.isBlank() ) {
            throw new BGMessageException( "Не задан SMTP-сервер (mail.smtp.host в data/data.properties)" );
        }
        Properties properties = new Properties();
        properties.put( "mail.smtp.host", host );
        properties.put( "mail.smtp.port", String.valueOf( setup.getInt( "mail.smtp.port", 25 ) ) );
        String user = setup.get( "mail.smtp.user", "" );
        // Authentication is switched on exactly when a user is set.
        properties.put( "mail.smtp.auth", String.valueOf( !user.isBlank() ) );
        // Session.getInstance creates a new session, so these properties are not shared with the
        // JVM's default session.
        Session session = Session.getInstance( properties );

        MimeMessage message = new MimeMessage( session );
        message.setFrom( new InternetAddress( setup.get( "mail.from", "billing@localhost" ) ) );
        // InternetAddress.parse accepts a comma-separated list, so to may hold several recipients.
        message.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to ) );
        // Subject and body are encoded in UTF-8 so that non-ASCII text such as the Russian subject
        // is carried intact.
        message.setSubject( subject, "UTF-8" );
        MimeBodyPart text = new MimeBodyPart();
        // The body text repeats the subject, and the PDF follows as the second part of the
        // multipart message.
        text.setText( subject, "UTF-8" );
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler( new DataHandler( new ByteArrayDataSource( pdf, "application/pdf" ) ) );
        attachment.setFileName( fileName );
        message.setContent( new MimeMultipart( text, attachment ) );
        // Without a user, sending relies on the session properties alone; with one, the user and
        // mail.smtp.pswd are passed to Transport.send for authentication.
        if( user.isBlank() ) {
            Transport.send( message );
        }
        else {
            Transport.send( message, user, setup.get( "mail.smtp.pswd", "" ) );
        }
    }

}
