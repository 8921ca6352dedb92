/*
 * Shows a contract's autopayment tab in Swing: the enable panel on top, the current-mode panel
 * below it, and filler glue that takes up the remaining height. It implements
 * ContractAutopaymentMethods by passing each call straight to the ContractAutopaymentService port,
 * and hands itself to the mode panel so that panel reaches the server through these methods. The
 * refresh action reloads both panels.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.Box;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;

/**
 * Вкладка "Автоплатеж" карточки договора: управление разрешением и текущий режим.
 */
public class ContractAutopaymentTabPanel
    extends BGUPanel
    implements ContractAutopaymentMethods {

    private ContractAutopaymentPanel autopaymentPanel = new ContractAutopaymentPanel();
    /**
     * Passing this here lets the mode panel read, switch off and pay through the three interface
     * methods below.
     */
    private ContractAutopaymentCurrentModePanel currentModePanel = new ContractAutopaymentCurrentModePanel( this );

    @Override
    protected void jbInit() {
        setLayout( new GridBagLayout() );
        add( autopaymentPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                                       new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( currentModePanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                                       new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // Weight 1 on both axes makes the glue absorb the extra space, so the two panels keep
        // their natural height at the top.
        add( Box.createGlue(), new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                                                       new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> {
            autopaymentPanel.refresh();
            // The mode panel is reloaded through its own "refresh" action rather than by a direct
            // call.
            currentModePanel.performAction( "refresh" );
        } );
    }

    private ContractAutopaymentService service() {
        // The port is looked up from the context on every call and is not cached.
        return getContext().getPort( ContractAutopaymentService.class );
    }

    @Override
    public Autopayment getAutopaymentCurrentMode( int contractId ) throws Exception {
        return service().getAutopaymentCurrentMode( contractId );
    }

    @Override
    public void autopaymentDeactivate( int contractId ) throws Exception {
        service().autopaymentDeactivate( contractId );
    }

    @Override
    public void doManualAutopayment( int contractId, BigDecimal sum ) throws Exception {
        service().doManualAutopayment( contractId, sum );
    }
}
