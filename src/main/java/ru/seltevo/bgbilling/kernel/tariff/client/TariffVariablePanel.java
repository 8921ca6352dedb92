/*
 * Lists the tariff variables of one contract tariff and lets the user set the contract's own
 * value. showTariffVariables stores the contract tariff code, fetches every variable into a cache
 * and shows those whose title contains the filter text. Pressing Enter in the filter reapplies it
 * to the cache without a new request. The edit action saves the highlighted variable's value and
 * reloads from the service with the stored code.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Тарифные переменные тарифа договора с фильтром по названию; значение договора меняется
 * двойным щелчком (пустое - значение по умолчанию).
 */
@SuppressWarnings( "serial" )
public class TariffVariablePanel
    extends BGUPanel {

    private final JTextField filter = new JTextField( 20 );
    private final BGTableModel<ContractTariffVar> model = new BGTableModel<>( TariffVariablePanel.class.getName() ) {
        @Override
        protected void initColumns() {
            addColumn( "Переменная", -1, 200, -1, "title", true );
            addColumn( "По умолчанию", -1, 150, -1, "defaultValue", true );
            addColumn( "Значение договора", -1, 150, -1, "value", true );
        }
    };
    /**
     * The full, unfiltered list from the last fetch; the model holds only the filtered view of it.
     */
    private List<ContractTariffVar> vars = new ArrayList<>();
    /**
     * Used by the edit action to reload after saving; set to 0 by clearContractTariffVars.
     */
    private int contractTariffId;

    @Override
    protected void jbInit() {
        // A text field's action fires on Enter, so the filter is applied only then, not on each
        // keystroke.
        filter.addActionListener( e -> doFilterTariffVariables() );
        JPanel filterPanel = new JPanel( new BorderLayout( 5, 0 ) );
        filterPanel.add( new JLabel( "Фильтр по названию:" ), BorderLayout.WEST );
        filterPanel.add( filter, BorderLayout.CENTER );
        BGUTable table = new BGUTable( model );
        BGSwingUtilites.handleEdit( table, this, "edit" );
        setLayout( new BorderLayout() );
        add( filterPanel, BorderLayout.NORTH );
        add( new JScrollPane( table ), BorderLayout.CENTER );
    }

    @Override
    protected void initActions() {
        new BGActionEdit( this, e -> {
            ContractTariffVar var = model.getSelectedRow();
            // The dialog is prefilled with the current value. With no highlighted row, or on
            // cancel, value is null and nothing is saved.
            String value = var == null ? null : JOptionPane.showInputDialog( this, "Значение переменной \"" + var.getTitle() + "\":", var.getValue() );
            if( value != null ) {
                // An empty answer is stored as null, unlike cancel, which leaves the variable
                // alone.
                var.setValue( value.isEmpty() ? null : value );
                getContext().getWebService( ContractTariffService.class, 0 ).contractTariffVarUpdate( var );
                // Reloads so the table shows what the server kept, not just the local edit.
                showTariffVariables( contractTariffId );
            }
        } );
    }

    public void showTariffVariables( int contractTariffId ) {
        // The code is stored before the request, so it stays set even if the fetch fails.
        this.contractTariffId = contractTariffId;
        tryCall( () -> {
            vars = getContext().getWebService( ContractTariffService.class, 0 ).contractTariffVars( contractTariffId );
            doFilterTariffVariables();
        } );
    }

    /**
     * Only the cache and code are reset; the table keeps its rows until doFilterTariffVariables
     * runs.
     */
    public void clearContractTariffVars() {
        contractTariffId = 0;
        vars = new ArrayList<>();
    }

    public void doFilterTariffVariables() {
        // Case-insensitive substring match, so an empty filter shows every variable, and "cost"
        // matches "Base Cost".
        String text = filter.getText().trim().toLowerCase();
        model.setData( vars.stream().filter( var -> var.getTitle().toLowerCase().contains( text ) ).toList() );
    }
}
