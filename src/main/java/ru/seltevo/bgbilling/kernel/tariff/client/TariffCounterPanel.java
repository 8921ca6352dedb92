/*
 * Shows the counters of one contract tariff as a two-column key/value table. showTariffCounters
 * fetches them from the contract tariff service and puts them in the model. Request errors go
 * through tryCall instead of reaching the caller.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Счётчики тарифа договора.
 */
@SuppressWarnings( "serial" )
public class TariffCounterPanel
    extends BGUPanel {

    /**
     * Each row is a KeyValue: its key goes in the first column and its value in the second. The
     * model is identified by this class's name.
     */
    private final BGTableModel<KeyValue> model = new BGTableModel<>( TariffCounterPanel.class.getName() ) {
        @Override
        protected void initColumns() {
            addColumn( "Счётчик", -1, 200, -1, "key", true );
            addColumn( "Значение", -1, 150, -1, "value", true );
        }
    };

    @Override
    protected void jbInit() {
        setLayout( new BorderLayout() );
        add( new JScrollPane( new BGUTable( model ) ), BorderLayout.CENTER );
    }

    /**
     * Each call replaces the table with the counters of contractTariffId; nothing is appended to
     * earlier rows.
     */
    public void showTariffCounters( int contractTariffId ) {
        tryCall( () -> model.setData( getContext().getWebService( ContractTariffService.class, 0 ).contractTariffCounters( contractTariffId ) ) );
    }
}
