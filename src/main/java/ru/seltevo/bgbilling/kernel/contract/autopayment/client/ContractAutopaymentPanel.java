/*
 * Lets an operator see whether autopayment is allowed for the current contract, toggle it and
 * browse a popup history of state changes. refresh reads isEnabled from the service into the
 * enabled field; the toggle button sends the inverse of that field and then reruns refresh, so the
 * label, button text and cached flag move together. The service port is fetched from the client
 * context on first use and reused after that. The history button loads one page of
 * ContractAutopayment records into LogTableModel and shows them in LogPopup, placed below the
 * panel's right edge.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.service.ContractAutopaymentService;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

public class ContractAutopaymentPanel extends BGUPanel
{
    /**
     * Cached result of the last refresh; it is false until refresh has run, so a toggle before
     * that would send true.
     */
    private boolean enabled = false;

    private BGButton setButton = new BGButton();

    /**
     * Lets the anonymous table below reach the panel's context, where an unqualified getContext
     * would call the table's own method.
     */
    private ContractAutopaymentPanel contractAutopaymentPanel;

    private StateTextField stateTextField = new StateTextField();

    private LogTableModel logTableModel = new LogTableModel( LogPopup.class.getName() );
    private BGUTable logTable = null;

    private LogPopup popup = null;

    private ContractAutopaymentService contractAutopaymentService = null;

    public ContractAutopaymentPanel()
    {
        super();
        this.contractAutopaymentPanel = this;
    }

    @Override
    protected void jbInit()
    {
        // Must be created before LogPopup, whose constructor wraps logTable in a scroll pane; the
        // other order would give it a null view.
        logTable = new BGUTable( logTableModel )
        {
            {
                setOpaque( true );
                setForeground( Color.BLACK );
            }

            // The table uses the panel's context instead of its own.
            @Override
            public ClientContext getContext()
            {
                return contractAutopaymentPanel.getContext();
            }
        };

        popup = new LogPopup();

        BGButton logButton = new BGButton( "История изменения состояния..." );

        logButton.addActionListener( e -> {
            tryCall( () -> {
                // Asks for the first page of up to 25 records, ordered by the "dateFrom:1" spec.
                SearchResult<ContractAutopayment> searchResult = getContractAutopaymentService()
                                .searchContractAutopayment( getContext().getContractId(), null,
                                                new String[] { "dateFrom:1" }, new Page( 1, 25 ) );
                logTableModel.setData( searchResult.getList() );
                // Also rereads the enabled state so the header matches the freshly loaded history.
                refresh();
            } );
            // Shown outside tryCall, so the popup opens even when loading failed and then shows
            // whatever the model last held; x is panel width minus the popup's 800 preferred width
            // minus 10, so a 1000-wide, 60-high panel puts it at (190, 60).
            popup.show( contractAutopaymentPanel, contractAutopaymentPanel.getWidth() - popup.getPreferredSize().width - 10,
                            contractAutopaymentPanel.getHeight() );
        } );

        setButton.addActionListener( e -> {
            if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Изменить состояние?", "Подтверждение",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION )
            {
                tryCall( () -> {
                    // The new state is computed from the cached flag; the refresh that follows
                    // reads the value the service now holds.
                    getContractAutopaymentService().setEnabled( getContext().getContractId(),
                                    !enabled );
                    ContractAutopaymentPanel.this.refresh();
                } );
            }
        } );
        this.setLayout( new GridBagLayout() );

        this.setBorder( new BGTitleBorder( "Управление автоплатежом" ) );

        this.add( new JLabel( "Текущее состояние:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        this.add( stateTextField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        this.add( setButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets( 0, 15, 5, 0 ), 0, 0 ) );
        this.add( logButton, new GridBagConstraints( 3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHEAST,
                        GridBagConstraints.NONE, new Insets( 0, 25, 5, 5 ), 0, 0 ) );
    }

    /**
     * If the service call throws, the flag, label and button text all keep their previous values.
     */
    public void refresh()
    {
        tryCall( () -> {
            enabled = getContractAutopaymentService().isEnabled( getContext().getContractId() );
            stateTextField.setText( enabled ? "РАЗРЕШЕН" : "ЗАПРЕЩЕН" );
            setButton.setText( enabled ? "ЗАПРЕТИТЬ" : "РАЗРЕШИТЬ" );
        } );
    }

    /**
     * Needs a context that can supply ports, so the first call must come after the panel has one.
     */
    protected ContractAutopaymentService getContractAutopaymentService()
    {
        if( contractAutopaymentService == null )
        {
            contractAutopaymentService = getContext().getPort( ContractAutopaymentService.class );
        }
        return contractAutopaymentService;
    }

    class StateTextField
        extends BGTextField
    {
        public StateTextField()
        {
            super();

            setColumns( 15 );
            // Disabled so it cannot be edited, with the disabled text colour set to the normal
            // foreground so the text is not greyed out.
            setEnabled( false );
            setDisabledTextColor( getForeground() );
            setHorizontalAlignment( SwingConstants.CENTER );
        }
    }

    class LogPopup
        extends JPopupMenu
    {
        public LogPopup()
        {
            JPanel panel = new JPanel( new GridBagLayout() );
            panel.setOpaque( false );

            panel.add( new JScrollPane( logTable ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            setBackground( Color.WHITE );
            setPreferredSize( new Dimension( 800, 500 ) );
            setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ),
                            new BGTitleBorder( "История изменения состояния" ) ) );
            this.add( "Center", panel );
        }
    }

    class LogTableModel
        extends BGTableModel<ContractAutopayment>
    {
        final static String COLUMN_DATE_FROM = "dateFrom";
        final static String COLUMN_USER_FROM_NAME = "userFromName";
        final static String COLUMN_DATE_TO = "dateTo";
        final static String COLUMN_USER_TO_NAME = "userToName";

        public LogTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();

            // Both date columns are filled by getValue from the nested period; the user name
            // columns fall through to the base model.
            addColumn( "Дата активации", 150, 200, -1, COLUMN_DATE_FROM, false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Активировал", 150, 150, -1, COLUMN_USER_FROM_NAME, false, HorizontalAlignmentTableCellRenderer.CENTER() );

            addColumn( "Дата деактивации", 150, 200, -1, COLUMN_DATE_TO, false, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Деактивировал", 150, 150, -1, COLUMN_USER_TO_NAME, false, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        /**
         * A record without a period yields null for both date columns instead of throwing.
         */
        @Override
        public Object getValue( ContractAutopayment val, int column )
            throws Exception
        {
            final String identifier = getIdentifier( column );
            if( COLUMN_DATE_FROM.equals( identifier ) )
            {
                Date date = null;
                PeriodWithTime period = val.getPeriod();
                if( period != null )
                {
                    date = period.getDateFrom();
                }
                return date;
            }
            if( COLUMN_DATE_TO.equals( identifier ) )
            {
                Date date = null;
                PeriodWithTime period = val.getPeriod();
                if( period != null )
                {
                    date = period.getDateTo();
                }
                return date;
            }
            return super.getValue( val, column );
        }
    }
}
