/*
 * Shows a customer's personal accounts in a table and lets the user pick the contract's account,
 * add a new one, or delete an unused one. Double-clicking the radio column stores the choice in
 * newCustomerAccount. The model's getValueAt compares each row with that field, so the mark moves
 * on the next repaint. Save calls customerAccountSet only when the choice differs from the
 * context's current account. The add and remove buttons call CustomerService and then reload the
 * table through loadAccounts. AddAccountDialog fills a small Account holder that the add handler
 * reads after the editor closes. The configured account length drives both the zero-padded display
 * and the digit limit for manual entry.
 */
package ru.seltevo.bgbilling.kernel.customer.client.account;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class CustomerAccountDialog
{
    /**
     * Default digit count, replaced in the constructor by the "dbinfo.customer.account.length"
     * setup value when present.
     */
    private int accountLength = 8;

    private BGOptionPane optionPane;
    private ClientContext context;
    private AccountTableModel accountTableModel = new AccountTableModel();
    private BGUTable table = new BGUTable(accountTableModel);
    private JButton saveButton = new JButton( "Сохранить" );
    /**
     * The account chosen in this dialog, starting as the context's current one. Save compares the
     * two to decide whether a server call is needed.
     */
    private long newCustomerAccount = 0;

    public CustomerAccountDialog(final ClientContext context)
    {
        this.context = context;
        this.newCustomerAccount = context.getCustomerAccount();

        // Read before getPanel runs, so the decimal format and the manual-entry check both see the
        // configured length.
        accountLength = ClientSetup.getInstance().getInt("dbinfo.customer.account.length", accountLength);

        final JButton cancelButton = new JButton( "Отмена" );

        this.optionPane = new BGOptionPane(getPanel(), "Лицевой счет", new JButton[] { saveButton, cancelButton });

        saveButton.addActionListener(e -> {
            // Leaving the selection unchanged skips customerAccountSet and only hides the dialog.
            if(context.getCustomerAccount() != newCustomerAccount)
                setCustomerAccount();

            getDialog().setVisible( false );
        });
        cancelButton.addActionListener(e -> getDialog().setVisible( false ));

        getDialog().setVisible( true );
        getDialog().dispose();
    }

    private JPanel getPanel()
    {
        table.setRowHeight(18);
        table.setFont(table.getFont().deriveFont(table.getFont().getSize2D() * 1.1f));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(final MouseEvent e)
            {
                if( SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 )
                {
                    // The selected column is converted to model order, so the check still targets
                    // the radio column if the user has moved the columns.
                    int column = table.convertColumnIndexToModel(table.getSelectedColumn());

                    // Model column 0 is the "[X]" radio column. Double-clicks elsewhere in the row
                    // change nothing.
                    if( column == 0 )
                    {
                        final CustomerAccount customerAccount = accountTableModel.getSelectedRow();
                        if (customerAccount != null) {
                            newCustomerAccount = customerAccount.getAccount();
                            // A full data-changed event makes every row re-evaluate "active", so
                            // the old mark clears and the new one appears.
                            accountTableModel.fireTableDataChanged();
                        }
                    }
                }
            }
        });

        loadAccounts();

        final JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE,
            1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        panel.add(BGSwingUtilites.wrapScrollPane(table, 400, 200),
           new GridBagConstraints(0, GridBagConstraints.RELATIVE,
               1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(10, 0, 5, 0), 0, 0));
        return panel;
    }

    private JPanel getButtonPanel()
    {
        final JButton addAccountButton = new JButton(ClientUtils.getIcon("add"));
        addAccountButton.setToolTipText("Добавить новый лицевой счет");
        addAccountButton.addActionListener(e -> {

            try
            {
                // The holder keeps account 0 unless the user enters a number manually; in auto
                // mode that 0 is what customerAccountAdd receives.
                final Account account = new Account();
                final AddAccountDialog addAccountDialog = new AddAccountDialog("Новый счет", account);
                addAccountDialog.open();

                // The editor nulls its data on cancel, so a cancelled dialog skips the server
                // call.
                if( addAccountDialog.getData() != null )
                {
                    context.getWebService(CustomerService.class, 0)
                        .customerAccountAdd(context.getCustomerId(), account.account);
                }
            }
            catch (final Exception exception)
            {
                ClientUtils.showErrorMessageDialog(exception);
            }
            // Runs after success, cancel or error alike, so the table always reflects the server
            // afterwards.
            loadAccounts();
        });

        final JButton removeAccountButton = new JButton(ClientUtils.getIcon("delete"));
        removeAccountButton.setToolTipText("Удалить выбранный лицевой счет");
        removeAccountButton.addActionListener(e -> {

            final CustomerAccount customerAccount = accountTableModel.getSelectedRow();

            if( customerAccount == null )
            {
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                return;
            }

            // Accounts still linked to any contract cannot be deleted; the service is not called.
            if( customerAccount.getContractCount() > 0 )
            {
                ClientUtils.showErrorMessageDialog("Удаление запрещено. Количество договоров больше нуля");
                return;
            }

            if( ClientUtils.confirmDelete(customerAccount.getAccount()) )
            {
                try
                {
                    context.getWebService(CustomerService.class, 0)
                        .customerAccountDelete(context.getCustomerId(), customerAccount.getAccount());
                }
                catch (final Exception exception)
                {
                    ClientUtils.showErrorMessageDialog(exception);
                }
                loadAccounts();
            }
        });
        final JPanel panel = new JPanel(new GridBagLayout());

        panel.add(addAccountButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // Only this button has horizontal weight, so it absorbs the spare width and both buttons
        // stay at the left edge.
        panel.add(removeAccountButton,
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        return panel;
    }

    private JDialog getDialog()
    {
        return optionPane.getDialog();
    }

    /**
     * Replaces the whole table content from the service. On failure the error is shown and the
     * previous rows stay.
     */
    private void loadAccounts()
    {
        try
        {
            accountTableModel.setData(context.getWebService(CustomerService.class, 0)
                .customerAccounts(context.getCustomerId()));
        }
        catch (final Exception exception)
        {
            ClientUtils.showErrorMessageDialog(exception);
        }
    }

    private void setCustomerAccount()
    {
        try
        {
            // The contract id is taken from the context, so the account is assigned to the
            // contract the client currently has open.
            context.getWebService(CustomerService.class, 0)
                .customerAccountSet(context.getCustomerId(), context.getContractId(), newCustomerAccount);
        }
        catch (final Exception exception)
        {
            ClientUtils.showErrorMessageDialog(exception);
        }
    }

    public class AccountTableModel extends BGTableModel<CustomerAccount>
    {
        private DecimalFormat decimalFormat;

        public AccountTableModel()
        {
            super(AccountTableModel.class.getName());
        }

        protected void initColumns()
        {
            addColumn("[X]", 30, 30, 30, "active", true, new RadioButtonTableCellRenderer());
            addColumn("Лицевой счет", 100, 200, -1, "account", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Договоров", 120, 120, 120, "contractCount", true, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValueAt(final CustomerAccount val, final int column) throws Exception
        {
            final String identifier = getIdentifier(column);
            if("active".equals(identifier))
            {
                // Drives the radio renderer: only the row whose account equals the pending choice
                // shows as selected.
                return newCustomerAccount == val.getAccount();
            }
            else if("account".equals(identifier))
            {
                // Accounts above zero are zero-padded to the configured length, for example 1234
                // with length 8 becomes "00001234". Zero or negative accounts show as that many
                // "#" characters, here "########".
                return (val.getAccount() > 0) ? getDecimalFormat().format(val.getAccount()) : "#".repeat(accountLength);
            }

            return super.getValueAt(val, column);
        }

        private DecimalFormat getDecimalFormat()
        {
            // Created on first use and then cached. This happens after the constructor has read
            // the setup length, so the pattern has the configured number of zeros.
            if (decimalFormat == null)
                this.decimalFormat = new DecimalFormat("0".repeat(accountLength));

            return decimalFormat;
        }
    }

    public class AddAccountDialog extends BGEditorDialog<Account>
    {
        private ButtonGroup buttonGroup = new ButtonGroup();
        private JRadioButton autoAccount = new JRadioButton("автоматически сгенерировать", true);
        private JRadioButton manualAccount = new JRadioButton("ввести вручную");
        private JTextField account = new JTextField(25);

        public AddAccountDialog(final String title, final Account data)
        {
            super(title, data);
        }

        /**
         * Adds the controls to the panel inherited from BGEditorDialog in one column: the two mode
         * radio buttons, then the number field.
         */
        public void doDialogPanel()
        {
            autoAccount.setActionCommand("auto");
            // Grouping the radio buttons makes them mutually exclusive; doApply reads the chosen
            // one through its action command.
            buttonGroup.add(autoAccount);

            manualAccount.setActionCommand("manual");
            buttonGroup.add(manualAccount);

            account.setHorizontalAlignment(SwingConstants.CENTER);

            panel.add(autoAccount, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            panel.add(manualAccount, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            panel.add(account, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }

        public boolean doApply() throws Exception
        {
            // In "auto" mode nothing is checked and the holder's account stays 0.
            if("manual".equals(buttonGroup.getSelection().getActionCommand()))
            {
                // Accepts only 1 to accountLength digits. With length 8, "0042" passes, while
                // "123456789", "" and "12a" are rejected with an error and false is returned.
                if(!account.getText().matches("^\\d{1," + accountLength + "}$"))
                {
                    ClientUtils.showErrorMessageDialog("Некорректный номер счета");
                    return false;
                }
                data.account = Utils.parseLong(account.getText());
            }
            return true;
        }

        public void doCancel()
        {
            // Clearing data is what makes getData() return null for the add handler's check.
            data = null;
        }
    }

    /**
     * A mutable holder passed into AddAccountDialog. The dialog writes account into it, and the
     * add handler reads it after open() returns.
     */
    class Account
    {
        long account = 0;
    }
}
