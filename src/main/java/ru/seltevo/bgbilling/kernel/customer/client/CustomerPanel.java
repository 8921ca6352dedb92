/*
 * Shows the contract's customer on the contract card and offers actions to create one, open its
 * accounts and properties, and refresh. Every action goes through getContext(), which caches the
 * card's contract context. After a change on the server, an action resets the customer cached in
 * that context and calls updateActions. That keeps the buttons and the "no customer" label in line
 * with whether a customer now exists.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.kernel.customer.client.account.CustomerAccountDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamPanel;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;

/**
 * Клиент договора в карточке договора: создание клиента (тип клиента - тип лица договора), его
 * данные (CustomerParamPanel), лицевые счета и свойства. Клиент договора загружается в контекст
 * панели, общий для всех её частей, и перечитывается при обновлении.
 */
public class CustomerPanel
    extends BGUPanel {

    private final CustomerParamPanel customerParamPanel = new CustomerParamPanel();
    private final JLabel noCustomer = new JLabel( "У договора нет клиента" );
    private ClientContext context;

    /**
     * Контекст договора карточки, один на время жизни панели: в нём хранится клиент договора.
     */
    @Override
    public ClientContext getContext() {
        // The parent context is cached only once it refers to a contract (id above 0). Until then
        // it is returned uncached, so a panel created before it is bound to a contract picks up
        // the right context on a later call.
        if( context == null ) {
            ClientContext parent = super.getContext();
            if( parent.getContractId() <= 0 ) {
                return parent;
            }
            context = parent;
        }
        return context;
    }

    @Override
    protected void initActions() {
        new BGDefaultAction( this, "new", "Создать клиента", e -> {
            // Module 0 selects the kernel service. The order matters: create the customer on the
            // server, drop the cached customer so the next read fetches it, tell other panels of
            // this contract through the event bus, then refresh the buttons.
            getContext().getPort( CustomerService.class, 0 ).customerNewSet( getContext().getContractId() );
            getContext().resetCustomer();
            EventBus.publish( new CustomerPanelReinitEvent( getContext().getContractId() ) );
            updateActions();
        } );
        new BGDefaultAction( this, "accounts", "Лицевые счета", e -> {
            new CustomerAccountDialog( getContext() );
            // текущий счёт договора мог измениться
            getContext().resetCustomer();
        } );
        new BGDefaultAction( this, "properties", "Свойства клиента", e -> new CustomerPropertyDialog( getContext() ) );
        new BGActionRefresh( this, e -> {
            // The cached customer is reset before the parameter panel refreshes, so the panel
            // reads current server data rather than the old copy.
            getContext().resetCustomer();
            customerParamPanel.performAction( "refresh" );
            updateActions();
        } );
    }

    @Override
    protected void jbInit() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        // Looks the actions up by the keys registered in initActions, so those actions must
        // already exist when jbInit runs.
        toolBar.add( getActionMap().get( "new" ) );
        toolBar.add( getActionMap().get( "accounts" ) );
        toolBar.add( getActionMap().get( "properties" ) );
        toolBar.add( noCustomer );

        setLayout( new BorderLayout() );
        add( toolBar, BorderLayout.NORTH );
        JPanel top = new JPanel( new BorderLayout() );
        // Placed in NORTH so the parameter panel keeps its preferred height inside the scroll pane
        // instead of being stretched.
        top.add( customerParamPanel, BorderLayout.NORTH );
        JScrollPane scrollPane = new JScrollPane( top );
        scrollPane.setBorder( BorderFactory.createEmptyBorder() );
        add( scrollPane, BorderLayout.CENTER );
    }

    private void updateActions() {
        // A customer id above 0 means the contract has a customer. Creating is allowed only
        // without one; the other two actions only with one.
        boolean customer = getContext().getCustomerId() > 0;
        getActionMap().get( "new" ).setEnabled( !customer );
        getActionMap().get( "accounts" ).setEnabled( customer );
        getActionMap().get( "properties" ).setEnabled( customer );
        noCustomer.setVisible( !customer );
    }
}
