/*
 * Lays out the editors for a legal-entity customer: identification fields with pattern checks, two
 * address areas, a contacts panel, and a button that opens the bank details editor. Each editor
 * reads and saves its own field through the shared CustomerParamPanel. setData refreshes all of
 * them from the customer held in that panel's context.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONArray;

import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Панель редактирования данных юридического лица: наименование, ИНН, КПП, ОГРН, адреса,
 * банковские реквизиты и контакты.
 */
public class CustomerParamUPanel
    extends CustomerParamCommonPanel
{
    // поля создаются в jbInit, который выполняется ещё в конструкторе родителя
    private CustomerParamTextField title;
    /**
     * Like title, these fields have no initializers. An initializer would run after the parent
     * constructor returns and overwrite what jbInit assigned.
     */
    private CustomerParamTextField inn;
    private CustomerParamTextField kpp;
    private CustomerParamTextField ogrn;
    private CustomerParamTextArea addressLegal;
    private CustomerParamTextArea addressPostal;

    public CustomerParamUPanel( CustomerParamPanel customerParamPanel )
    {
        super( customerParamPanel );
    }

    @Override
    protected void initActions()
    {
        // Keeps the actions registered by the parent before adding the bank editor.
        super.initActions();

        new AbstractBGUPanel.BGDefaultAction( this, "bank.editor", "Банковские реквизиты", e -> {
            // The bank list is read from the customer at each click. Anything other than a JSON
            // array, including a missing value, opens the editor with an empty list.
            Object bank = customerParamPanel.getContext().getCustomer().optQuery( "/customer/bank" );
            final CustomerParamEditorData data = new CustomerParamEditorData()
                .setCustomerParamPanel( customerParamPanel )
                .setParameterTitle( "Банковские реквизиты" )
                .setClientContext( getContext() )
                .setData( bank instanceof JSONArray ? (JSONArray)bank : new JSONArray() );
            new CustomerParamBankEditorDialog( "Редактор", data ).open();
        } );
    }

    @Override
    protected void jbInit()
    {
        setLayout( new GridBagLayout() );

        // Each pattern comes from client setup, with a built-in fallback: any text for the name,
        // exactly 10 digits for INN, 9 for KPP and 13 for OGRN.
        title = new CustomerParamTextField( Customer.Keys.TITLE, 30, clientSetup.get( "dbinfo.customer.u.title.regexp", "^.*$" ), customerParamPanel );
        inn = new CustomerParamTextField( Customer.Keys.INN, 20, clientSetup.get( "dbinfo.customer.u.inn.regexp", "^[0-9]{10}$" ), customerParamPanel );
        kpp = new CustomerParamTextField( Customer.Keys.KPP, 20, clientSetup.get( "dbinfo.customer.u.kpp.regexp", "^[0-9]{9}$" ), customerParamPanel );
        ogrn = new CustomerParamTextField( Customer.Keys.OGRN, 20, clientSetup.get( "dbinfo.customer.u.ogrn.regexp", "^[0-9]{13}$" ), customerParamPanel );
        addressLegal = new CustomerParamTextArea( Customer.Keys.ADDRESS_LEGAL, 3, 30, customerParamPanel );
        addressPostal = new CustomerParamTextArea( Customer.Keys.ADDRESS_POSTAL, 3, 30, customerParamPanel );

        JPanel client = new JPanel( new GridBagLayout() );
        client.setBorder( BorderFactory.createTitledBorder( "Клиент" ) );
        int gridy = 0;
        // Each field gets a right-aligned label in column 0 and a horizontally stretched editor in
        // column 1 of the same row. gridy advances after the editor, so the four fields fill rows
        // 0 to 3.
        for( CustomerParamTextField field : new CustomerParamTextField[] { title, inn, kpp, ogrn } )
        {
            client.add( new JLabel( field.getTitle() + ":" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
            client.add( field, new GridBagConstraints( 1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 5 ), 0, 0 ) );
        }
        // The bank button takes the next free row, 4, under the fields. It uses the action
        // registered in initActions, which must therefore run before jbInit.
        client.add( new JButton( getActionMap().get( "bank.editor" ) ), new GridBagConstraints( 1, gridy, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        JPanel address = new JPanel( new GridBagLayout() );
        address.setBorder( BorderFactory.createTitledBorder( "Адреса" ) );
        // Both address areas stretch across their column, the legal address above the postal one.
        address.add( wrapTextArea( addressLegal ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        address.add( wrapTextArea( addressPostal ), new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // The client block, the addresses and the contacts sit side by side in columns 0 to 2.
        // Only the contacts column has weight, so it takes any extra width.
        add( client, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( address, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( getContactsPanel( true, CustomerContactType.PHONE, CustomerContactType.MOBILE, CustomerContactType.EMAIL ), new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    /**
     * Устанавливает данные в компоненты из данных клиента.
     */
    public void setData()
    {
        // Each editor reads the customer from the context itself, so the customer must already be
        // loaded there before this call.
        title.setData();
        inn.setData();
        kpp.setData();
        ogrn.setData();
        addressLegal.setData();
        addressPostal.setData();
        contacts.forEach( CustomerContactField::setData );
    }
}
