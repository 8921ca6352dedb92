/*
 * Shows the printable cards of one contract. A combo holds the card types from ContractService. An
 * AWTViewer renders the selected card fetched with the ContractCard2 action, and a read-only XML
 * view fetches the same card through ContractCardXml. setData runs init once to fill the combo and
 * tell the parent ContractPanel_Card which tab to activate; after that, showCard reloads the
 * selected card and resets the page controls. The scale combo, the viewer's mouse scale callbacks
 * and the user setting contract.card.scale stay in step: each selection is saved and applied as
 * the percentage divided by 100. Print, save as PDF and e-mail all act on the selected card type.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.AWTViewer;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGEmailDialog;
import ru.seltevo.common.client.BGUComboBox;

/**
 * Просмотр, печать, сохранение и отправка карточек договора.
 */
public class ContractPanel_Card2
    extends ContractPanel
{
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private AWTViewer viewer = new AWTViewer();
    private JButton xmlButton = new JButton();
    /**
     * Each item's getId is sent to the server as the "type" request attribute.
     */
    private BGUComboBox<ContractCard> card = new BGUComboBox<>();
    private CardLayout cardLayout = new CardLayout();
    /**
     * The viewer and XML panels are added under VIEWER_TAB and XML_TAB. Switching between them is
     * done with setVisible in xmlButton_actionPerformed.
     */
    private JPanel bodyPanel = new JPanel( cardLayout );
    private JPanel xmlPanel = new JPanel( new GridBagLayout() );
    private JTextArea xmlText = new JTextArea();

    private static final String VIEWER_TAB = "viewer";
    private static final String XML_TAB = "xml";
    /**
     * Created lazily by getContractService and then reused.
     */
    private ContractService contractService = null;
    /**
     * Receives setActiveTab once the card list has been loaded.
     */
    private ContractPanel_Card parent = null;
    private JComboBox<ComboBoxItem> scale = new JComboBox<>();
    /**
     * Zoom percentages. Index 3 gives 200, the default when no user setting exists.
     */
    private List<Integer> scaleItems = Arrays.asList( 100, 150, 175, 200, 225, 250, 275, 300 );

    public ContractPanel_Card2(ContractEditor editor, ContractPanel_Card parent)
    {
        init( editor );
        jbInit();
        pagePanel.setKey( getClass().getName() );
        this.parent = parent;
    }

    private void jbInit()
    {
        xmlButton.setText( "XML" );
        xmlText.setEditable( false );
        scale.removeAllItems();
        scaleItems.forEach( value -> scale.addItem( new ComboBoxItem( value, String.valueOf( value ) ) ) );
        // The match is made by string value, so a saved "175" selects the 175 item and sets a
        // factor of 1.75. A saved value that is not in the list leaves the combo on its first item
        // and the viewer scale unchanged. The item listener is attached later, so this selection
        // does not save the setting again.
        int scaleItem = getSetup().getInt( "contract.card.scale",  scaleItems.get( 3 ) );
        for( int index = 0; index < scale.getItemCount(); index ++ )
            if( String.valueOf( scale.getItemAt( index ).getObject() ).equals( String.valueOf( scaleItem ) ) )
            {
                scale.setSelectedItem( scale.getItemAt( index ) );
                try
                {
                    viewer.setScaleFactor ((Integer)scale.getItemAt( index ).getObject() / 100. );
                }
                catch( Exception ex )
                {
                }
                break;
            }

        // The command of each button is compared in controlActionPerformed to choose between save,
        // e-mail and print.
        BGButtonPanel controlPanel = new BGButtonPanel( new BGButtonPanel.ButtonItem[]{ BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M});
        controlPanel.addActionListener( event -> controlActionPerformed( event ) );

        int gridx = 0;
        JPanel topPanel = new JPanel( new GridBagLayout() );
        topPanel.add( xmlButton,   new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 30, 0, 5 ), 0, 0 ) );
        topPanel.add( controlPanel,   new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 30, 0, 5 ), 0, 0 ) );
        topPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        topPanel.add( new JLabel( " Размер: " ),       new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 20, 0, 0 ), 0, 0 ) );
        topPanel.add( scale,       new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        topPanel.add( pagePanel,       new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 20, 0, 0 ), 0, 0 ) );

        xmlPanel.add( new JScrollPane( xmlText ),    new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        bodyPanel.add( viewer, VIEWER_TAB );
        bodyPanel.add( xmlPanel, XML_TAB );

        viewer.setVisible( true );
        xmlPanel.setVisible( false );

        setLayout( new GridBagLayout() );

        add( card,         new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 15, 5, 5 ), 0, 0 ) );
        add( topPanel,     new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 15 ), 0, 0 ) );
        add( bodyPanel,    new GridBagConstraints( 0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        xmlButton.addActionListener( event -> xmlButton_actionPerformed( event ) );
        scale.addItemListener( event -> scale_itemStateChanged( event ) );
        pagePanel.addPropertyChangeListener( event -> pages_propertyChange( event ) );
        // Only SELECTED events are handled, so a change of card fetches the document once and not
        // also on the deselect.
        card.addItemListener( event -> { if (event.getStateChange() == ItemEvent.SELECTED) { showCard(); } } );
        // Each callback moves one step in the scale list and stops at either end, for example from
        // 200 up to 225. setSelectedIndex fires scale_itemStateChanged, which saves and applies
        // the new factor.
        viewer.setMouseScaleListener( new AWTViewer.MouseScaleListener(){
            @Override
            public void scaleUp()
            {
                if( scale.getSelectedIndex() < scale.getItemCount() - 1 )
                    scale.setSelectedIndex( scale.getSelectedIndex() + 1 );
            }

            @Override
            public void scaleDown()
            {
                if( scale.getSelectedIndex() > 0 )
                    scale.setSelectedIndex( scale.getSelectedIndex() - 1 );
            }
        } );
    }

    private void controlActionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if ( command != null )
        {
            if ( BGButtonPanel.SAVE_M.command.equals( command ) )
            {
                BGFileChooser fch = new BGFileChooser(this);
                fch.addChoosableFileFilter(new BGFileFilter("pdf", "PDF"));

                // Nothing is fetched until a file is chosen. Then the selected card is requested
                // again with contentType application/pdf, and the bytes are written with the
                // ".pdf" extension passed.
                if( fch.showSaveDialog() == JFileChooser.APPROVE_OPTION )
                {
                    ContractCard item = card.getSelectedItem();
                    if( item == null )
                        return;
                    Request request = getRequest( item.getId() );
                    request.setAttribute( "contentType", "application/pdf" );
                    byte[] out = getBytes( request );
                    try
                    {
                        ClientUtils.saveBinaryFile( out, fch.getSelectedFile(), ".pdf" );
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog( ex );
                    }
                }
            }
            else if ( BGButtonPanel.EMAIL_M.command.equals( command ) )
            {
                // The card is captured when the button is pressed. The dialog offers addresses
                // from the contract parameter, and choosing one sends the request with maildest. A
                // confirmation appears only when the reply passes the status check.
                ContractCard item = card.getSelectedItem();
                if( item == null )
                    return;
                BGEmailDialog dialog = new BGEmailDialog();
                dialog.addPropertyChangeListener( evt -> {
                    if( evt.getPropertyName().equals( "selectEmail" ))
                    {
                        Request request = getRequest( item.getId() );
                        request.setAttribute( "maildest", String.valueOf( evt.getNewValue() ) );
                        if (ClientUtils.checkStatus(getDocument(request))) {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Письмо отправлено", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                } );
                dialog.loadEmailListFromContractParameter( getContractId(), 0 );
                dialog.setVisible( true );
            }
            else if ( BGButtonPanel.PRINT_M.command.equals( command ) )
            {
                // Prints whatever document the viewer currently holds.
                viewer.print();
            }
        }
    }

    void scale_itemStateChanged(ItemEvent e)
    {
        // Each change also produces a DESELECTED event for the old item, and skipping it keeps the
        // save and apply to one per change.
        if (e.getStateChange() == ItemEvent.DESELECTED)
            return;

        ComboBoxItem  selectedScaleValue = (ComboBoxItem)scale.getSelectedItem();
        if (selectedScaleValue != null)
        {
            try
            {
                // The setting is saved before the factor is applied. Any failure in either step is
                // reported together.
                getSetup().set("contract.card.scale", String.valueOf( selectedScaleValue.getObject() ));
                getSetup().saveUserConfig();
                viewer.setScaleFactor ((Integer)selectedScaleValue.getObject() / 100. );
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    void pages_propertyChange( PropertyChangeEvent e )
    {
        String propertyName = e.getPropertyName();

        // Navigation from the page panel arrives as property names beginning with "to". The page
        // panel counts from 1 and the viewer from 0, so page 3 becomes showPage(2).
        if ( propertyName != null && propertyName.startsWith( "to" ) )
        {
            try
            {
                viewer.showPage( pagePanel.getPageIndex() - 1 );
            }
            catch ( BGException ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    void xmlButton_actionPerformed( ActionEvent e )
    {
        // Switching to the XML view fetches the selected card's XML again each time. Switching
        // back only swaps visibility.
        boolean visible = xmlPanel.isVisible();
        if( !visible )
        {
            ContractCard item = card.getSelectedItem();
            if( item != null )
                setXML( item.getId() );
        }
        xmlPanel.setVisible( !visible );
        viewer.setVisible( visible );
    }

    public void setData()
    {
        // The inherited init flag limits the card list load to the first call. showCard runs on
        // every call.
        if ( !init )
            init();

        showCard();
    }

    public void init()
    {
        // Set before the load, so a failed contractCardList call is reported once and not retried
        // by later setData calls.
        init = true;

        try
        {
            card.setData( getContractService().contractCardList( getContractId() ) );
            // The parent gets tab 1 when the contract has no cards and tab 2 otherwise.
            parent.setActiveTab( card.getData().isEmpty() ? 1 : 2 );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    public void showCard()
    {
        ContractCard item = card.getSelectedItem();
        if( item != null )
        {
            Request request = getRequest( item.getId() );
            Document doc = TransferManager.getDocument( request );
            if( ClientUtils.checkStatus( doc ) )
            {
                try
                {
                    viewer.setData( doc );
                    pagePanel.setPageIndex( 1 );
                    // A document reporting 0 pages still gives a page count of 1, so the page
                    // panel always has a valid page.
                    pagePanel.setPageCount( viewer.getNumberOfPages() > 0 ? viewer.getNumberOfPages() : 1 );
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }
        }
    }

    /**
     * The base request for a card. Callers add contentType for PDF or maildest for e-mail.
     */
    private Request getRequest( String type )
    {
        return new Request()
            .setModule( "contract" )
            .setAction( "ContractCard2" )
            .setAttribute("cid", getContractId() )
            .setAttribute("type", type );
    }

    private void setXML( String type )
    {
        Request request = new Request()
                .setModule( "contract" )
                .setAction( "ContractCardXml" )
                .setAttribute("cid", getContractId() )
                .setAttribute("type", type )
                .setAttribute("contentType", "xml" );

        Document doc = TransferManager.getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            try
            {
                // The reply document is serialized to text and shown in the non-editable text
                // area.
                xmlText.setText( XMLUtils.serializeToString( doc, true ) );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    private ContractService getContractService()
    {
        if( contractService == null )
            contractService = getContext().getPort( ContractService.class, 0 );
        return contractService;
    }
}
