/*
 * Builds an admin tab for a keystore that is held behind CertificateService: it lists the
 * keystore's entries and root certificates, shows one X.509 certificate in detail, and uploads or
 * deletes entries. Each refresh first asks the service whether a keystore exists and offers to
 * create one; the resulting foundKeystore flag gates loading and the new and delete actions.
 * Clicking a row fetches that entry's certificate, and for key entries its private key, then
 * switches a CardLayout to CertificatePanel. CertificatePanel fills its tables by walking DER
 * bytes with Ans1Block. CertificateSetDialog sends either a whole .p12 file or PEM text, then
 * triggers a refresh.
 */
package ru.seltevo.bgbilling.kernel.admin.certificate.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.BGTextArea;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGScrollPane;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.AliasEntry;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.Ans1Block;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.CertificateHolder;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.bean.OidMap;
import ru.seltevo.bgbilling.kernel.admin.certificate.common.service.CertificateService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.GuiTitlable;

/**
 * Tab panel with two halves: a left side holding the alias table and the root certificate list,
 * and a right side holding a card panel that switches between an empty view, a text view and the
 * certificate view.
 */
public class CertificateManagerPanel
    extends BGUTabPanel
{
    public static final String TAB_ID = "certificate";

    /**
     * Rows of the alias table; its selected row drives tableMouseClicked and the delete action.
     */
    private AliasTableModel aliasTableModel;
    /**
     * Root certificates from the service, reloaded on every refresh that finds a keystore.
     */
    private BGUList<KeyValue> caCertList;

    /**
     * Text shown by the "text" card; tableMouseClicked resets it to an empty string on each click
     * that has a selected row.
     */
    private JTextArea entryText;
    private CertificatePanel certificatePanel;

    private CardLayout cardLayout;
    private JPanel cardPanel;
    /**
     * Starts false and turns true once checkKeystore or createKeystore returns true; after that,
     * refresh no longer asks the service whether the keystore exists.
     */
    private boolean foundKeystore;
    
    /**
     * The shared components are built here because getInfoPanel, getCertificatePanel and
     * tableMouseClicked all use these same instances.
     */
    public CertificateManagerPanel()
    {
        // The setup name given to the context is this package's name followed by ".setup".
        super( new ClientContext( "admin", 0, 0, CertificateManagerPanel.class.getPackage().getName() + ".setup"), TAB_ID, "Сертификаты");

        foundKeystore = false;
        cardLayout = new CardLayout();
        cardPanel = new JPanel( cardLayout);

        certificatePanel = new CertificatePanel();
        aliasTableModel = new AliasTableModel();
        entryText = new JTextArea( 10, 10);
        caCertList = new BGUList<>();
    }

    @Override
    protected void jbInit() throws Exception
    {
        // Entry lists on the left and the card panel on the right, with 400 passed as the split
        // pane's size argument.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getInfoPanel(), getCertificatePanel(), 400L);

        setLayout( new GridBagLayout());
        add( splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));

        // Runs the refresh action once the layout exists, so the keystore check and the first data
        // load happen when the tab is built.
        performAction( "refresh");
    }

    /**
     * The alias table gets vertical weight 0 and the root list weight 1, so any extra height goes
     * to the root certificate list.
     */
    public JPanel getInfoPanel()
    {
        entryText.setMargin( new Insets( 3, 3, 3, 3));
        entryText.setLineWrap( true);
        entryText.setWrapStyleWord( false);

        BGUTable table = new BGUTable( aliasTableModel);
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
        // Routes the table's mouse clicks, as filtered by BGSwingUtilites, to tableMouseClicked.
        BGSwingUtilites.handleLDMouseClicked( table, e -> tableMouseClicked(e));

        JPanel panel = new JPanel( new GridBagLayout());
        panel.add( new BGScrollPane( table, 300, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
        panel.add( getCAPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Turns the selected alias row into a view. CERTIFICATE entries fetch the holder, build a
     * Certificate with a CertificateFactory of the holder's type and show the certificate card.
     * KEY entries do the same and also fetch the private key. Any other type shows the empty card.
     * All service calls run inside tryCall.
     */
    private void tableMouseClicked(MouseEvent event)
    {
        AliasEntry aliasEntry = aliasTableModel.getSelectedRow();
        if( aliasEntry == null)
        {
            return;
        }
        tryCall( () -> {
            String text = "";
            if( aliasEntry.getEntryType().equals( AliasEntry.EntryType.CERTIFICATE))
            {
                // The certificate is fetched by alias, with 0 as the second argument; the holder
                // supplies both the factory type and the encoded bytes.
                CertificateHolder certificateHolder = getContext().getWebService( CertificateService.class, 0).certificateGet( aliasEntry.getAlias(), 0);
                CertificateFactory certificateFactory = CertificateFactory.getInstance( certificateHolder.getType());
                certificatePanel.setCertificate( certificateFactory.generateCertificate( new ByteArrayInputStream( certificateHolder.getEncoded())));
                // Clearing the key hides the private key button, so a key that was loaded for an
                // earlier KEY row cannot be shown for a plain certificate.
                certificatePanel.setPrivateKey(null);
                cardLayout.show( cardPanel, "certificate");
            }
            else
            if( aliasEntry.getEntryType().equals( AliasEntry.EntryType.KEY))
            {
                CertificateHolder certificateHolder = getContext().getWebService( CertificateService.class, 0).certificateGet( aliasEntry.getAlias(), 0);
                CertificateFactory certificateFactory = CertificateFactory.getInstance( certificateHolder.getType());
                certificatePanel.setCertificate( certificateFactory.generateCertificate( new ByteArrayInputStream( certificateHolder.getEncoded())));
                // The private key dialog later shows exactly this toString text of the keyGet
                // result.
                certificatePanel.setPrivateKey(getContext().getWebService( CertificateService.class, 0).keyGet( aliasEntry.getAlias()).toString());
                cardLayout.show( cardPanel, "certificate");
            }
            else
            {
                cardLayout.show( cardPanel, "empty");
            }

            // text stays "" in every branch, so each handled click empties entryText.
            entryText.setText( text);
        });
    }

    /**
     * Column of a caption and the scrollable root list; only the list has vertical weight, so it
     * takes any extra height.
     */
    private JPanel getCAPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout());
        panel.add( new JLabel( "Корневые сертификаты:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));

        panel.add( new JScrollPane( caCertList), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
        return panel;
    }

    /**
     * The "empty" card is added first, and CardLayout shows the first added card, so the right
     * side starts blank until a row is clicked.
     */
    public JPanel getCertificatePanel()
    {
        entryText.setMargin( new Insets( 5, 5, 5, 5));
        entryText.setEditable( false);

        cardPanel.add( new JPanel(), "empty");
        cardPanel.add( new JScrollPane( entryText), "text");
        cardPanel.add( certificatePanel, "certificate");

        JPanel panel = new JPanel( new GridBagLayout());
        panel.add( cardPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Registers refresh, new and delete actions with this panel. new and delete both refuse to act
     * until foundKeystore is true.
     */
    @Override
    protected void initActions()
    {
        new AbstractBGUPanel.BGActionRefresh( this, e -> {
            CertificateService certificateService = getContext().getWebService( CertificateService.class, 0);
            // The service is asked about the keystore only while the flag is still false.
            if( !foundKeystore)
            {
                foundKeystore = certificateService.checkKeystore(); 
                if( !foundKeystore)
                {
                    // JOptionPane.OK_OPTION has the same value as YES_OPTION, so this condition is
                    // met when the user answers Yes.
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Файл keystore.p12 не найден. Создать новый?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
                    {
                        foundKeystore = certificateService.createKeystore();
                    }
                }
            }
            // If the keystore was neither found nor created, the table and the list keep whatever
            // they showed before.
            if( foundKeystore)
            {
                aliasTableModel.setData( certificateService.aliasEntryList());
                caCertList.setData( certificateService.caCertList());
            }
        });

        // Opens the upload dialog with an empty data string; the dialog refreshes the tab itself
        // after a successful upload.
        new AbstractBGUPanel.BGActionNew( this, e -> {
            if( !foundKeystore)
            {
                ClientUtils.showErrorMessageDialog( "Не найден keystore");
            }
            else
            {
                (new CertificateSetDialog( "Загрузить сертификат", "")).open();
            }
        });

        // Deletes by alias only after a keystore is known, a row is selected and the user
        // confirms; a refresh follows so the table matches the keystore.
        new AbstractBGUPanel.BGActionDelete( this, e -> {
            if( !foundKeystore)
            {
                ClientUtils.showErrorMessageDialog( "Не найден keystore");
                return;
            }

            AliasEntry aliasEntry = aliasTableModel.getSelectedRow();
            if( aliasEntry == null)
            {
                ClientUtils.showErrorMessageDialog( "Выберите строку");
                return;
            }
            if( JOptionPane.showConfirmDialog( BGClient.getFrame(), "Удалить выбранную сущность?", "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                getContext().getWebService( CertificateService.class, 0).aliasEntryDelete( aliasEntry.getAlias());
                performAction( "refresh");
            }
        });
    }

    /**
     * Detail view for one certificate: a general table, subject and issuer tabs, an extension list
     * and buttons that open text dialogs. setCertificate and setPrivateKey must be called first,
     * because the button handlers read certificate, certText and privateKey.
     */
    class CertificatePanel
        extends BGUPanel
    {
        /**
         * Set on every setCertificate call; the public key and signature buttons read it.
         */
        private Certificate certificate;
        /**
         * Holds certificate.toString(), set only when the certificate type is "X.509"; for any
         * other type it keeps its earlier value.
         */
        private String certText = null;
        private String privateKey = null;

        /**
         * Kept as a field, not a local, so setPrivateKey can show or hide it.
         */
        private JButton privateKeyData = new JButton( "Приватный ключ");
        private JTabbedPane tabbedPane = new JTabbedPane();
        /**
         * The second argument sets the width of the parameter column: 200 for the general table,
         * 300 for subject and issuer.
         */
        private KeyValueModel generalTableModel = new KeyValueModel("general", 200);
        private KeyValueModel subjectTableModel = new KeyValueModel( "subject", 300);
        private KeyValueModel issuerTableModel = new KeyValueModel( "issuer", 300);

        private BGUList<ExtensionBlock> extensionList = new BGUList<>();

        /**
         * Stacks title, tables, extensions and buttons; only the extension row has vertical weight
         * 1, so it absorbs extra height.
         */
        protected void jbInit() throws Exception
        {
            setLayout( new GridBagLayout());

            add( getTitlePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            add( getTopPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            add( getExtensionPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            add( getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 10), 0, 0));
        }

        private JPanel getTitlePanel()
        {
            JLabel label = new JLabel( "Сертификат X509");
            // Title font at 1.5 times the label's default size.
            label.setFont( label.getFont().deriveFont( label.getFont().getSize2D() * 1.5f));

            JPanel panel = new JPanel( new GridBagLayout());
            panel.add( label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 10, 10, 10, 0), 0, 0));
            return panel;
        }

        private JPanel getTopPanel()
        {
            tabbedPane.add( getSubjectPanel(), "Subject");
            tabbedPane.add( getIssuerPanel(), "Issuer");

            // The general table has weight 1 and the tabs weight 0, so extra width goes to the
            // general table, and the tabs sit 10 px to its right.
            Dimension dimension = new Dimension( 100, 250);
            JPanel panel = new JPanel( new GridBagLayout());
            panel.setMinimumSize( dimension);
            panel.setPreferredSize( dimension);
            panel.add( getGeneralPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            panel.add( tabbedPane, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 10, 0, 0), 0, 0));
            return panel;
        }

        private JPanel getGeneralPanel()
        {
            BGUTable table = new BGUTable( generalTableModel);
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

            JPanel panel = new JPanel( new GridBagLayout());
            panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "Базовые"), BorderFactory.createEmptyBorder( 0, 5, 5, 5)));
            panel.add( new JScrollPane( table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            return panel;
        }

        private JPanel getSubjectPanel()
        {
            BGUTable table = new BGUTable( subjectTableModel);
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

            // Subject and issuer tabs both ask for 800 by 250, which sets the width of the tabbed
            // pane.
            Dimension dimension = new Dimension(800, 250);
            JPanel panel = new JPanel( new GridBagLayout());
            panel.setMinimumSize( dimension);
            panel.setPreferredSize( dimension);
            panel.add( new JScrollPane( table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            return panel;
        }

        private JPanel getIssuerPanel()
        {
            BGUTable table = new BGUTable( issuerTableModel);
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

            Dimension dimension = new Dimension( 800, 250);
            JPanel panel = new JPanel( new GridBagLayout());
            panel.setMinimumSize( dimension);
            panel.setPreferredSize( dimension);
            panel.add( new JScrollPane( table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            return panel;
        }

        private JPanel getExtensionPanel()
        {
            extensionList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

            // The list keeps its 500 by 250 size with weight 0, and the data panel beside it takes
            // the remaining width.
            Dimension dimension = new Dimension( 500, 250);
            JScrollPane scrollPane = new JScrollPane( extensionList);
            scrollPane.setMinimumSize( dimension);
            scrollPane.setPreferredSize( dimension);

            JPanel panel = new JPanel( new GridBagLayout());
            panel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( "Extensions"), BorderFactory.createEmptyBorder( 0, 5, 5, 5)));
            panel.add( scrollPane, new GridBagConstraints( GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            panel.add( getExtensionDataPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            return panel;
        }

        private JPanel getExtensionDataPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout());

            return panel;
        }

        /**
         * Builds four buttons that open read-only text dialogs: the certificate text, the public
         * key's toString, the private key text, and a hex dump of the signature.
         */
        private JPanel getButtonPanel()
        {
            JButton certTextButton = new JButton( "Текст сертификата");
            certTextButton.addActionListener( e -> {
                BGTextArea txt = new BGTextArea( 40, 60);
                txt.setEditable( false);
                txt.setText( certText);
                JScrollPane scrollPane = new JScrollPane( txt);
                // Puts the caret at the start so the dialog opens scrolled to the top of the text.
                txt.setCaretPosition( 0);
                JOptionPane.showMessageDialog( BGClient.getFrame(), scrollPane, "Текст сертификата", JOptionPane.INFORMATION_MESSAGE);});

            JButton publicKeyData = new JButton( "Публичный ключ");
            publicKeyData.addActionListener( e -> {
                BGTextArea txt = new BGTextArea( 20, 60);
                txt.setEditable( false);
                txt.setText( certificate.getPublicKey().toString());
                JOptionPane.showMessageDialog( BGClient.getFrame(), new JScrollPane( txt), "Публичный ключ", JOptionPane.INFORMATION_MESSAGE);});

            privateKeyData.addActionListener( e -> {
                BGTextArea txt = new BGTextArea( 20, 60);
                txt.setEditable( false);
                txt.setText( privateKey);
                JOptionPane.showMessageDialog( BGClient.getFrame(), new JScrollPane( txt), "Приватный ключ", JOptionPane.INFORMATION_MESSAGE);});

            JButton signatureData = new JButton( "Подпись");
            signatureData.addActionListener( e -> {
                final String HEX = "0123456789ABCDEF";
                // The signature bytes come from the stored certificate cast to X509Certificate.
                byte[] sign = ((X509Certificate)certificate).getSignature();
                BGTextArea txt = new BGTextArea( 25, 60);
                txt.setEditable( false);
                txt.setFont( new Font("Monospaced", Font.PLAIN, 12));
                // The output begins with the signature algorithm name, a blank line and the first
                // offset "0000: ".
                StringBuffer buf = new StringBuffer( ((X509Certificate)certificate).getSigAlgName() + "\n\n0000: ");
                int len = sign.length;
                // c counts the bytes already written on the current line; h is the offset of that
                // line's first byte.
                int c = 0, h = 0;
                // hex dump: 16 bytes per line, prefixed with the offset
                for( int i = 0; i < len; i++)
                {
                    // Example with a 20-byte signature: bytes 0 to 7 are joined by single spaces,
                    // two spaces come before byte 8, bytes 8 to 15 follow, then byte 16 starts
                    // "\n0010: " and bytes 16 to 19 finish the last line.
                    if( c == 16)
                    {
                        c = 0;
                        h += 16;
                        buf.append("\n").append(String.format("%04x", h).toUpperCase()).append(": ");
                    } else
                    if( c == 8)
                    {
                        buf.append("  ");
                    }
                    else
                    if( c != 0)
                    {
                        buf.append(" ");
                    }
                    // Writes the high nibble, then the low nibble. The mask matters because bytes
                    // are signed: byte -1 shifted right 4 is still -1, and masking it gives 15, so
                    // 0xFF prints as "FF".
                    buf.append( HEX.charAt((sign[i] >> 4) & 0x0f)).append(HEX.charAt(sign[i] & 0x0f));
                    c++;
                }
                txt.setText( buf.toString());
                JOptionPane.showMessageDialog( BGClient.getFrame(), new JScrollPane( txt), "Подпись", JOptionPane.INFORMATION_MESSAGE);});

            JPanel panel = new JPanel( new GridBagLayout());
            panel.add( certTextButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            panel.add( publicKeyData, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0), 0, 0));
            panel.add( privateKeyData, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0), 0, 0));
            // Only the last button has horizontal weight, with anchor WEST and no fill, so the
            // spare width falls to its right and the buttons stay packed at the left.
            panel.add( signatureData, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 20, 0, 0), 0, 0));
            return panel;
        }

        /**
         * A null key hides the private key button; any other value shows it.
         */
        private void setPrivateKey( String privateKey)
        {
            this.privateKey = privateKey;
            privateKeyData.setVisible( privateKey != null);
        }

        /**
         * Always stores the certificate, but fills the tables, the extension list and certText
         * only for type "X.509". For other types the views keep their earlier contents.
         */
        private void setCertificate( Certificate certificate)
        {
            this.certificate = certificate;

            if( "X.509".equals( certificate.getType()))
            {
                List<KeyValue> generalData = new ArrayList<KeyValue>();
                List<KeyValue> subjectData = new ArrayList<KeyValue>();
                List<KeyValue> issuerData = new ArrayList<KeyValue>();

                X509Certificate x509Certificate = (X509Certificate) certificate;
                X500Principal issuerX500Principal = x509Certificate.getIssuerX500Principal();
                X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();

                // Version
                generalData.add( new KeyValue( "Версия:", String.valueOf( x509Certificate.getVersion())));
                // NotBefore
                generalData.add( new KeyValue( "Недействителен до:", x509Certificate.getNotBefore().toString()));
                // NotAfter
                generalData.add( new KeyValue( "Недействителен после:", x509Certificate.getNotAfter().toString()));
                // Sig Alg Name
                generalData.add( new KeyValue( "SigAlgName:", x509Certificate.getSigAlgName()));
                // Sig Alg Oid
                generalData.add( new KeyValue( "SigAlgOID:", x509Certificate.getSigAlgOID()));
                // Serial number
                generalData.add( new KeyValue( "SerialNumber:", x509Certificate.getSerialNumber().toString()));

                // Subject principal
                subjectData.addAll( parsePrincipal( subjectX500Principal.getEncoded()));
                // Issuer principal
                issuerData.addAll( parsePrincipal( issuerX500Principal.getEncoded()));

                // Critical extensions are listed before non-critical ones. Each block wraps the
                // bytes from getExtensionValue, which per the JDK contract are the DER OCTET
                // STRING of the extension value. Null OID sets, meaning no extensions of that
                // kind, are skipped.
                tryCall( () -> {
                    List<ExtensionBlock> extensionBlocks = new ArrayList<>();
                    Set<String> oids = x509Certificate.getCriticalExtensionOIDs();
                    if( oids != null)
                    {
                        for( String oid : oids)
                        {
                            extensionBlocks.add( new ExtensionBlock( oid, true, ByteBuffer.wrap( x509Certificate.getExtensionValue( oid))));
                        }
                    }
                    oids = x509Certificate.getNonCriticalExtensionOIDs();
                    if( oids != null)
                    {
                        for( String oid : oids)
                        {
                            extensionBlocks.add( new ExtensionBlock( oid, false, ByteBuffer.wrap( x509Certificate.getExtensionValue( oid))));
                        }
                    }
                    extensionList.setData( extensionBlocks);
                });

                certText = certificate.toString();
                generalTableModel.setData( generalData);
                subjectTableModel.setData( subjectData);
                issuerTableModel.setData( issuerData);
            }
        }

        /**
         * Walks an X.500 name in DER: the outer SEQUENCE holds SETs, each SET holds attribute
         * SEQUENCEs, and each attribute is an OID block followed by a value block. It makes one
         * row per attribute, so a SET with two attributes gives two rows. If the root is not a
         * SEQUENCE, or does not pass the isBlockSingle test, the result is an empty list.
         */
        private List<KeyValue> parsePrincipal(byte[] principalBytes)
        {
            List<KeyValue> values = new ArrayList<>();
            Ans1Block root = new Ans1Block( ByteBuffer.wrap( principalBytes));
            // 16 is the ASN.1 SEQUENCE tag
            if( root.getBlockTagId() == 16 && !root.isBlockSingle())
            {
                for( Ans1Block set : ans1BlockList( ByteBuffer.wrap( root.getBlockBytes())))
                {
                    for( Ans1Block sequence : ans1BlockList( ByteBuffer.wrap( set.getBlockBytes())))
                    {
                        ByteBuffer sequenceByteBuffer = ByteBuffer.wrap( sequence.getBlockBytes());
                        // obj and val are read in turn from the same buffer, so the loop in
                        // ans1BlockList implies that each construction reads the next block from
                        // the buffer's position: first the attribute type, then its value.
                        Ans1Block obj = new Ans1Block( sequenceByteBuffer);
                        Ans1Block val = new Ans1Block( sequenceByteBuffer);
                        values.add( new KeyValue( obj.toString(), val.toString()));
                    }
                }
            }
            return values;
        }

        /**
         * Reads consecutive blocks until the buffer is used up; an empty buffer gives an empty
         * list.
         */
        public List<Ans1Block> ans1BlockList(ByteBuffer byteBuffer)
        {
            List<Ans1Block> list = new ArrayList<>();
            while( byteBuffer.hasRemaining())
            {
                list.add( new Ans1Block( byteBuffer));
            }

            return list;
        }
    }

    /**
     * Alias table columns bound to the AliasEntry properties alias, entryType and chainSize.
     */
    class AliasTableModel
        extends BGTableModel<AliasEntry>
    {
        public AliasTableModel()
        {
            super( AliasTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Алиас", 100, 150, -1, "alias", true,
                       HorizontalAlignmentTableCellRenderer.LEFT());

            addColumn( "Тип", 150, 150, 150, "entryType", true,
                       HorizontalAlignmentTableCellRenderer.CENTER());

            addColumn( "Сертификатов", 150, 150, 150, "chainSize", true,
                       HorizontalAlignmentTableCellRenderer.CENTER());
        }
    }

    /**
     * Two-column table of KeyValue rows. The parameter column's width comes from the constructor
     * argument, so the columns are added in the constructor, and initColumns is left empty.
     */
    class KeyValueModel
        extends BGTableModel<KeyValue>
    {
        public KeyValueModel( String name, int paramColumn )
        {
            super( name);

            addColumn( "Параметр", paramColumn, paramColumn, paramColumn, "key", true,
                       HorizontalAlignmentTableCellRenderer.LEFT());

            addColumn( "Значение", 150, 150, -1, "value", true,
                       HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        protected void initColumns()
        {
        }
    }

    /**
     * Ans1Block over one extension's value bytes, tagged with its OID and criticality. getGuiTitle
     * shows the raw OID. toString looks up a readable name in OidMap and falls back to "unknown",
     * for example "unknown [OID=x; Criticality=false]".
     */
    public class ExtensionBlock
            extends Ans1Block
            implements GuiTitlable
    {
        private String oid = "";
        private boolean critical = false;

        public ExtensionBlock(String oid, boolean critical, ByteBuffer byteBuffer) {
            super(byteBuffer);
            this.oid = oid;
            this.critical = critical;
        }

        @Override
        public String getGuiTitle() {
            return oid + " [critical=" + critical + "]";
        }

        @Override
        public String toString() {
            return OidMap.oidMap.getOrDefault(oid, "unknown") + " [OID=" + oid +"; Criticality=" + critical +"]";
        }

    }


    /**
     * Upload dialog with an alias field, a file chooser and two PEM text areas: the certificate
     * chain on the left and the private key on the right.
     */
    class CertificateSetDialog
        extends BGEditorDialog<String>
    {
        private BGTextField alias = new BGTextField( 40);
        private BGTextArea cerText = new BGTextArea( 20, 50);
        private BGTextArea keyText = new BGTextArea( 20, 50);
        private BGSelectFilePanel fileChooser = new BGSelectFilePanel();

        public CertificateSetDialog(String title, String data)
        {
            super( title, data);
        }


        @Override
        public void doDialogPanel()
        {
            alias.setHorizontalAlignment( SwingConstants.CENTER);

            // The alias and file row spans both columns; the labels sit in row 2 and the text
            // areas in row 3 beneath it.
            panel.add( getAliasFilePanel(), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0), 0, 0));

            panel.add( new JLabel( "Сертификат (цепочка) в PEM формате:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 5, 0, 0), 0, 0));
            panel.add( new JScrollPane( cerText), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 10), 0, 0));
            panel.add( new JLabel( "Приватный ключ в PEM формате:"), new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 10, 15, 0, 0), 0, 0));
            panel.add( new JScrollPane( keyText), new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 10, 0, 0), 0, 0));
        }

        private JPanel getAliasFilePanel()
        {
            JPanel panel = new JPanel( new GridBagLayout());
            panel.add( new JLabel( "Алиас:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0), 0, 0));
            panel.add( alias, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            panel.add( new JLabel( "Выберите файл или скопируйте содержимое в поля ниже:"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 25, 0, 0), 0, 0));
            panel.add( fileChooser, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0), 0, 0));

            return panel;
        }

        @Override
        //Направлено на определение формата ввода, текстового или файлового
        public boolean doApply() throws Exception
        {
            // A .p12 file is sent whole, as Base64 with the typed password, and returns before any
            // field is checked. In that case the alias and both text areas are ignored. A file
            // with any other name is read as PEM into the text fields below: its private key into
            // the key text, the rest (the certificate chain) into the certificate text.
            if( fileChooser.getSelectedFile() != null)
            {
                Path path = fileChooser.getSelectedFile().toPath();
                byte[] bytes = Files.readAllBytes( path);

                if( path.getFileName().toString().endsWith( ".p12"))
                {
                    // showInputDialog returns null if the user cancels, and that null is passed to
                    // the service unchanged.
                    String pswd = JOptionPane.showInputDialog("Пароль");
                    CertificateManagerPanel.this.getContext().getWebService( CertificateService.class, 0).certificateSetP12( Base64.getEncoder().encodeToString( bytes), pswd);
                    CertificateManagerPanel.this.performAction( "refresh");
                    return true;
                }
                // The file is decoded as US-ASCII. DOTALL lets the key block span lines, [A-Z ]*
                // accepts forms such as "RSA PRIVATE KEY" or "ENCRYPTED PRIVATE KEY", and the lazy
                // .*? stops at the first END line.
                Matcher key = Pattern.compile( "-----BEGIN [A-Z ]*PRIVATE KEY-----.*?-----END [A-Z ]*PRIVATE KEY-----", Pattern.DOTALL).matcher( new String( bytes, StandardCharsets.US_ASCII));
                // Only the first key block goes into the key text, but replaceAll resets the
                // matcher and removes every matching block, so the certificate text gets
                // everything else. A file without a key gives an empty key text and the whole file
                // as certificate text.
                keyText.setText( key.find() ? key.group() : "");
                cerText.setText( key.replaceAll( ""));
            }

            // These checks run after a file is loaded as well, so a PEM upload still needs a typed
            // alias. The key text may be blank; only the alias and the certificate text are
            // required.
            if( Utils.isBlankString( alias.getText()))
            {
                ClientUtils.showErrorMessageDialog( "Введите алиас");
                return false;
            }
            if( Utils.isBlankString( cerText.getText()))
            {
                ClientUtils.showErrorMessageDialog( "Введите сертификат (цепочку)");
                return false;
            }

            // The type is always sent as "X.509", together with the alias and both texts as they
            // appear in the fields.
            CertificateManagerPanel.this.getContext().getWebService( CertificateService.class, 0).certificateSet( alias.getText(), "X.509", keyText.getText(), cerText.getText());
            CertificateManagerPanel.this.performAction( "refresh");
            return true;
        }
    }

}
