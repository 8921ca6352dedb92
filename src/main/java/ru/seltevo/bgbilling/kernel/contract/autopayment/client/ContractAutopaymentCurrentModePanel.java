/*
 * Shows a contract's current autopayment mode: the mode name, when it was activated, a two-column
 * table of the mode's parameters, a button to switch autopayment off and a hidden panel for a
 * one-off manual payment. The constructor only stores the service wrapper and creates the
 * read-only fields; jbInit lays out the sub-panels, and the "refresh" action registered in
 * initActions fills them from getAutopaymentCurrentMode for the context's contract. Both action
 * buttons call the service and then trigger "refresh" only if that call returns normally, so what
 * is shown is reread after each change. Mode parameters travel as "prefix+key=value" strings that
 * ModeParameterTableModel splits at the first '='.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentModeParameter;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.PeriodWithTime;

public class ContractAutopaymentCurrentModePanel extends BGUPanel
{
    private JPanel manualAutopaymentPanel = null;
    private BGButton offButton = new BGButton("выключить");

    private ContractAutopaymentMethods contractAutopaymentMethods = null;

    private ModeTextField activeTextField;
    private ModeTextField modeTextField;

    private ModeParameterTableModel modeParameterTableModel = new ModeParameterTableModel();
    private BGUTable modeParameterTable = new BGUTable(modeParameterTableModel);

    public ContractAutopaymentCurrentModePanel( ContractAutopaymentMethods contractAutopaymentMethods )
    {
        super();
        activeTextField = new ModeTextField();
        modeTextField = new ModeTextField();
        this.contractAutopaymentMethods = contractAutopaymentMethods;
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // Placeholder texts stay until the first refresh supplies a mode and start date.
        modeTextField.setText( "НЕУСТАНОВЛЕН" );
        activeTextField.setText( "не активирован" );

        this.setLayout( new GridBagLayout() );
        this.setBorder( new BGTitleBorder( "Текущий режим" ) );

        // Columns 0 to 2 hold the mode fields, the parameter table and the manual payment panel;
        // the glue in column 3 takes all extra width (weightx 1.0), so the three stay packed to
        // the left.
        this.add( getModePanel(), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        this.add( getModeParameterPanel(), new GridBagConstraints( 1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // Building the manual payment panel here makes the field non-null, which the refresh
        // handler relies on when it calls setVisible on it directly.
        this.add( getManualAutopaymentPanel(), new GridBagConstraints( 2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.VERTICAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        this.add( Box.createGlue(), new GridBagConstraints( 3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
    }

    private JPanel getModePanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( new JLabel( "Режим:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( modeTextField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( new JLabel( "Активирован с:" ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( activeTextField, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getModeParameterPanel()
    {
        // Starts disabled; refresh enables it for any mode other than OFF.
        offButton.setEnabled( false );

        offButton.addActionListener( e -> {
            if( ClientUtils.confirm( "Отключить автоплатеж?", "Подтверждение" ) )
            {
                // If autopaymentDeactivate throws, performAction is not reached, so the panel
                // keeps its old state.
                tryCall( () -> {
                    contractAutopaymentMethods.autopaymentDeactivate( getContext().getContractId() );
                    performAction( "refresh" );
                } );
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );

        JScrollPane scrollPane = new JScrollPane( modeParameterTable );

        // Minimum and preferred size are equal, so the table keeps a 300x80 viewport in width; the
        // VERTICAL fill in the outer layout can still stretch it in height.
        scrollPane.setMinimumSize( new Dimension( 300, 80 ) );
        scrollPane.setPreferredSize( new Dimension( 300, 80 ) );

        panel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( offButton, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getManualAutopaymentPanel()
    {
        // Built lazily once; jbInit and the refresh handler both work on this same instance.
        if( manualAutopaymentPanel == null )
        {
            BGTextField sumField = new BGTextField( 10 );
            sumField.setHorizontalAlignment( SwingConstants.CENTER );

            BGButton button = new BGButton( "Оплатить" );

            button.addActionListener( e -> {
                tryCall( () -> {
                    // The sum is parsed straight from the text, so empty or non-numeric input
                    // throws inside tryCall before any dialog is shown and nothing is sent.
                    BigDecimal sum = new BigDecimal( sumField.getText() );
                    // The pattern groups thousands and always prints two decimals, with the
                    // default locale's separators: 1234.5 shows as "1,234.50" in an English
                    // locale.
                    DecimalFormat decimalFormat = new DecimalFormat( "###,###,###,##0.00" );
                    // The payment is sent and the panel refreshed only on the YES answer.
                    if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                                    "Подтвердите Автоплатеж на сумму - " + decimalFormat.format( sum ), "Сообщение",
                                    JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        contractAutopaymentMethods.doManualAutopayment( getContext().getContractId(),
                                        sum );
                        performAction( "refresh" );
                    }
                } );
            } );

            manualAutopaymentPanel = new JPanel( new GridBagLayout() );
            manualAutopaymentPanel.setBorder( new TitledBorder( "Ручной автоплатеж" ) );

            manualAutopaymentPanel.add( new JLabel( "Сумма:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            manualAutopaymentPanel.add( sumField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            manualAutopaymentPanel.add( button, new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

            // Hidden until refresh finds the AUTO mode.
            manualAutopaymentPanel.setVisible( false );
        }
        return manualAutopaymentPanel;
    }

    @Override
    protected void initActions()
    {
        // A null result from the service leaves every field as it was; a result with a null mode
        // clears the table but leaves the mode text unchanged.
        new AbstractBGUPanel.BGActionRefresh( this, e -> {
            Autopayment autopayment = contractAutopaymentMethods
                            .getAutopaymentCurrentMode( getContext().getContractId() );
            if( autopayment != null )
            {
                List<String> data = new ArrayList<>();

                AutopaymentMode autopaymentMode = autopayment.getMode();

                if( autopaymentMode != null )
                {
                    modeTextField.setText( autopaymentMode.toString() );

                    offButton.setEnabled( autopaymentMode != AutopaymentMode.OFF );

                    manualAutopaymentPanel.setVisible( autopaymentMode.getCode() == AutopaymentMode.AUTO.getCode() );

                    // Only keys under the current mode's own prefix are listed, so settings of
                    // other modes held in the same mode data are not shown.
                    Preferences preferences = new Preferences( autopayment.getModeData(), "\n" );
                    if( AutopaymentMode.WEEK.getCode() == autopaymentMode.getCode() )
                    {
                        setDataForModeParameterTableModel( preferences, data, "autopayment.mode.week." );
                    }
                    else if( AutopaymentMode.MONTH.getCode() == autopaymentMode.getCode() )
                    {
                        setDataForModeParameterTableModel( preferences, data, "autopayment.mode.month." );
                    }
                    else if( AutopaymentMode.AUTO.getCode() == autopaymentMode.getCode() )
                    {
                        setDataForModeParameterTableModel( preferences, data, "autopayment.mode.auto." );
                    }
                }

                // Set even when no branch matched (OFF or a null mode), which empties the table.
                modeParameterTableModel.setData( data );

                // Reset before the period check so a missing start date does not leave an earlier
                // date on screen.
                activeTextField.setText( "не активирован" );

                PeriodWithTime period = autopayment.getPeriod();
                if( period != null && period.getDateFrom() != null )
                {
                    activeTextField.setText(
                                    new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ).format( period.getDateFrom() ) );
                }
            }
        } );
    }

    /**
     * Appends to the caller's list rather than replacing it; each entry gets the prefix back in
     * front of the key so the table model can look the full key up, and since the model splits at
     * the first '=', values may contain '=' but keys may not.
     */
    private void setDataForModeParameterTableModel( Preferences preferences, List<String> data, String prefix )
    {
        ParameterMap parameterMap = preferences.sub( prefix );
        for( Map.Entry<String, String> entry : parameterMap.entrySet() )
        {
            data.add( prefix + entry.getKey() + "=" + entry.getValue() );
        }
    }

    /**
     * Read-only, with a white background so it does not look disabled.
     */
    class ModeTextField
        extends JTextField
    {
        public ModeTextField()
        {
            super();

            setColumns( 15 );
            setEditable( false );
            setBackground( Color.WHITE );
            setHorizontalAlignment( SwingConstants.CENTER );
        }
    }

    class ModeParameterTableModel
        extends BGTableModel<String>
    {
        public ModeParameterTableModel()
        {
            super( ModeParameterTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // The identifiers "name" and "value" are what getValue matches on below.
            addColumn( "Параметр", 50, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Значение", 50, 100, -1, "value", true, HorizontalAlignmentTableCellRenderer.RIGHT() );
        }

        @Override
        public Object getValue( String value, int column )
            throws Exception
        {
            // Every row must contain '='; setDataForModeParameterTableModel always adds one, and
            // without it indexOf gives -1 and substring(0, -1) throws.
            int pos = value.indexOf( '=' );
            if( "name".equals( getIdentifier( column ) ) )
            {
                // The full prefixed key is looked up; a known parameter shows its title, an
                // unknown one shows the raw key.
                AutopaymentModeParameter modeParameter = AutopaymentModeParameter
                                                .getAutopaymentModeParameterByKey( value.substring( 0, pos ) );
                return modeParameter != null ? modeParameter.getTitle() : value.substring( 0, pos );
            }
            if( "value".equals( getIdentifier( column ) ) )
            {
                return value.substring( pos + 1 );
            }
            // Columns other than the two above fall back to the base model.
            return super.getValue( value, column );
        }
    }
}
