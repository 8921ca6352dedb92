/*
 * Base for the customer parameter tabs: it builds a contact block with one row per contact type
 * and registers the actions that open the contact editors. Each row has an icon, a read-only text
 * field and an edit button. The button finds its action in the panel's action map by the name
 * "contact.editor." plus the lowercased type, so initActions must have registered that name before
 * getContactsPanel builds the row. Contact values come from the customer JSON under
 * "/customer/contact", where each type keeps an array keyed by its lowercased name. A right click
 * on a field offers the change history for that type.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Базовый класс для вкладок общих параметров клиента
 */
public abstract class CustomerParamCommonPanel
    extends BGUPanel
{
    protected CustomerParamPanel customerParamPanel;

    protected ClientSetup clientSetup;

    /**
     * Each call to getContactsPanel appends its fields here, so one list can later refresh every
     * field through setData.
     */
    protected List<CustomerContactField> contacts = new ArrayList<CustomerContactField>();

    protected CustomerParamCommonPanel( CustomerParamPanel customerParamPanel )
    {
        this.clientSetup = ClientSetup.getInstance();

        this.customerParamPanel = customerParamPanel;
        init();
    }

    /**
     * Returns an outer panel holding a borderless scroll pane, with an optional titled border.
     * Rows are added top to bottom in the order the types are given.
     */
    protected JPanel getContactsPanel( boolean showBorder, CustomerContactType... types )
    {
        final JPanel panelWithContacts = new JPanel( new GridBagLayout() );
        final JScrollPane scrollPane = new JScrollPane( panelWithContacts );
        scrollPane.setBorder( BorderFactory.createEmptyBorder() );
        // The small preferred size keeps the scroll pane from asking for the full height of every
        // row, and the weights of 1 let it grow to the space it is given.
        scrollPane.setPreferredSize( new Dimension( 100, 100 ) );

        JPanel contactPanel = new JPanel( new GridBagLayout() );
        contactPanel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        if( showBorder )
        {
            contactPanel.setBorder( BorderFactory.createTitledBorder( "Контакты" ) );
        }

        int gridy = 0;
        for( CustomerContactType contactType : types )
        {
            final CustomerContactField customerContactField = new CustomerContactField( contactType );
            contacts.add( customerContactField );

            // For example, EMAIL gives "customer_email.png".
            final String iconName = contactType != null ? "customer_" + contactType.name().toLowerCase() + ".png" : "";
            panelWithContacts.add( new JLabel( ClientUtils.getIcon( iconName ) ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
            panelWithContacts.add( customerContactField, new GridBagConstraints( 1, gridy, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
            panelWithContacts.add( new ContactEditButton( contactType ), new GridBagConstraints( 2, gridy, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

            gridy++;
        }
        // The glue takes the leftover height with weight 1, which keeps the rows packed at the
        // top.
        panelWithContacts.add( Box.createGlue(), new GridBagConstraints( 0, gridy, 2, 1, 1.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panelWithContacts.revalidate();
        panelWithContacts.repaint();

        return contactPanel;
    }

    @Override
    protected void initActions()
    {
        // The three action names match the keys ContactEditButton builds, so these are the types
        // whose buttons get an action from this class. Each action reads the current contact array
        // when it fires and passes it to the editor in a fresh CustomerParamEditorData.
        new AbstractBGUPanel.BGDefaultAction( this, "contact.editor.email", "", e -> {
            final CustomerParamEditorData data = new CustomerParamEditorData()
                .setCustomerParamPanel( customerParamPanel )
                .setContactType( CustomerContactType.EMAIL )
                .setParameterTitle( "E-mail" )
                .setClientContext( getContext() )
                .setData( getContactData( CustomerContactType.EMAIL ) );
            new CustomerParamEmailEditorDialog( "Редактор", data ).open();
        } );

        new AbstractBGUPanel.BGDefaultAction( this, "contact.editor.mobile", "", e -> {
            final CustomerParamEditorData data = new CustomerParamEditorData()
                .setCustomerParamPanel( customerParamPanel )
                .setContactType( CustomerContactType.MOBILE )
                .setParameterTitle( "Мобильный телефон" )
                .setClientContext( getContext() )
                .setData( getContactData( CustomerContactType.MOBILE ) );
            // The phone formats are fetched from the contract parameter service on each click,
            // before the dialog opens.
            final String formats = getContext().getWebService( ContractParameterService.class, 0 ).paramPhoneFormats();
            new CustomerParamPhoneEditorDialog( "Редактор", data, formats ).open();
        } );

        new AbstractBGUPanel.BGDefaultAction( this, "contact.editor.phone", "", e -> {
            final CustomerParamEditorData data = new CustomerParamEditorData()
                .setCustomerParamPanel( customerParamPanel )
                .setContactType( CustomerContactType.PHONE )
                .setParameterTitle( "Стационарный телефон" )
                .setClientContext( getContext() )
                .setData( getContactData( CustomerContactType.PHONE ) );
            final String formats = getContext().getWebService( ContractParameterService.class, 0 ).paramPhoneFormats();
            new CustomerParamPhoneEditorDialog( "Редактор", data, formats ).open();
        } );
    }

    /**
     * Never returns null: when the "/customer/contact" node is not a JSON object, an empty object
     * stands in for it, and a missing array becomes a new empty one. For example, MOBILE reads the
     * "mobile" array.
     */
    private JSONArray getContactData( CustomerContactType contactType )
    {
        Object obj = customerParamPanel.getContext().getCustomer().optQuery( "/customer/contact" );
        JSONObject contactJson = obj instanceof JSONObject ? (JSONObject) obj : new JSONObject();

        return Optional.ofNullable(
            contactJson.optJSONArray( contactType.name().toLowerCase() ) ).orElse( new JSONArray() );
    }

    /**
     * The scroll pane gets a fixed width of 300 and the text area's preferred height plus 3, used
     * as both its minimum and preferred size, so the layout cannot shrink it below one full view
     * of the area. The label, made from the area's title and a colon, sits above it.
     */
    protected JPanel wrapTextArea( CustomerParamTextArea customerParamTextArea )
    {
        final Dimension dimension = new Dimension( 300, customerParamTextArea.getPreferredSize().height + 3 );
        final JScrollPane scrollPane = new JScrollPane( customerParamTextArea );
        scrollPane.setMinimumSize( dimension );
        scrollPane.setPreferredSize( dimension );

        final JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( customerParamTextArea.getTitle() + ":" ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        panel.add( scrollPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    class CustomerContactMouseAdapter
        extends MouseAdapter
    {
        CustomerContactType contactType;

        public CustomerContactMouseAdapter( CustomerContactType contactType )
        {
            this.contactType = contactType;
        }

        @Override
        public void mouseClicked( MouseEvent mouseEvent )
        {
            // Only a right click reacts. The menu's single item creates a
            // CustomerParamHistoryDialog from the type's description and key, together with the
            // owning customer panel.
            if( SwingUtilities.isRightMouseButton( mouseEvent ) )
            {
                JPopupMenu popupMenu = new JPopupMenu();
                popupMenu.add( "История изменений" ).addActionListener( e -> new CustomerParamHistoryDialog( contactType.description, contactType.key, customerParamPanel ) );
                popupMenu.show( mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY() );
            }
        }
    }

    class CustomerContactField
        extends JTextField
    {
        private CustomerContactType contactType;

        public CustomerContactField( CustomerContactType contactType )
        {
            this.contactType = contactType;

            // The background is read before setEditable(false) and put back after it, so the
            // read-only field keeps the colour it had while editable.
            final Color bgColor = getBackground();
            setEditable( false );
            setBackground( bgColor );

            addMouseListener( new CustomerContactMouseAdapter( contactType ) );
        }

        /**
         * Joins the "value" of each entry with "; ". For example, entries "a" and "b" give "a; b",
         * and an empty array clears the text.
         */
        public void setData()
        {
            final JSONArray data = getContactData( contactType );

            StringBuilder txt = new StringBuilder();
            if( data != null )
            {
                for( int index = 0; index < data.length(); index++ )
                {
                    JSONObject entity = data.optJSONObject( index );
                    txt.append( txt.length() > 0 ? "; " : "" ).append( entity.optString( "value" ) );
                }
            }
            setText( txt.toString() );
        }
    }

    class ContactEditButton
        extends JButton
    {
        public ContactEditButton( CustomerContactType contactType )
        {
            setMargin( new Insets( 0, 3, 0, 3 ) );
            // setAction is called before setIcon because it copies the action's properties,
            // including its icon, onto the button; setting the edit icon afterwards keeps it. A
            // type whose name is not registered gets no action from the map.
            setAction( CustomerParamCommonPanel.this.getActionMap().get( "contact.editor." + contactType.name().toLowerCase() ) );

            setIcon( ClientUtils.getIcon( "edit" ) );
        }
    }
}
