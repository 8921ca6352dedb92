/*
 * Builds a modal-style customer properties window with two tabs: web-account access (login,
 * password, contract access mode) and an editable table of customer parameters. The constructor
 * assembles the tabs through getTabbedPanel, wraps them in an option pane with save and cancel
 * buttons, shows the dialog and then disposes it. Either button only hides the dialog. Parameters
 * are fetched from CustomerService whenever the second tab is selected. Each finished cell edit is
 * pushed back to the service and mirrored into the JSON customer object held by the ClientContext.
 * The login list is filled from the e-mails in that same JSON.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class CustomerPropertyDialog
{
    /**
     * Holds the dialog built around the tabbed panel; getDialog reads it, so it must be assigned
     * before any listener calls getDialog.
     */
    private BGOptionPane optionPane;
    private ClientContext context;

    private BGUComboBox<IdTitle> logins;
    private BGUComboBox<IdTitle> accessMode;
    private BGTextField password;
    private BGButton autoPassword;
    private JCheckBox sendPassword;
    /**
     * Created at field initialisation so the table on the next line and the tab listener share one
     * model instance.
     */
    private ParamTableModel paramTableModel = new ParamTableModel();
    private BGUTable table = new BGUTable(paramTableModel);
    private JButton saveButton = new JButton( "Сохранить" );

    public CustomerPropertyDialog(final ClientContext context)
    {
        this.context = context;

        final JButton cancelButton = new JButton( "Отмена" );

        // getTabbedPanel runs here, before the listeners are attached, so all tab content exists
        // when the pane is built.
        optionPane = new BGOptionPane(getTabbedPanel(), "Свойства клиента", new JButton[] { saveButton, cancelButton });

        saveButton.addActionListener(e -> getDialog().setVisible( false ));
        cancelButton.addActionListener(e -> getDialog().setVisible( false ));

        // Both button handlers only hide the dialog; the dispose call that follows is what
        // releases it.
        getDialog().setVisible( true );
        getDialog().dispose();
    }

    private JTabbedPane getTabbedPanel()
    {
        JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.add("Доступ в ЛК", getWebLogonPanel());
        tabbedPane.add("Параметры", getParamPanel());

        // Index 1 is the "Параметры" tab, added second above. The rows are re-fetched from the
        // service on every switch to it, so the table always shows server values rather than
        // earlier local state.
        tabbedPane.addChangeListener(e -> {
            if( tabbedPane.getSelectedIndex() == 1 ) try
            {
                paramTableModel.setData(context.getWebService(CustomerService.class, 0).customerPropertyParams(context.getCustomerId()));
            }
            catch (final Exception exception)
            {
                ClientUtils.showErrorMessageDialog(exception);
            }
        });

        return tabbedPane;
    }
    private JPanel getWebLogonPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(getLoginPasswordPanel(),
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 1.0, 1.0,  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        panel.add(getContractAccessModePanel(),
            new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                1, 1, 1.0, 1.0,  GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }

    private JPanel getParamPanel()
    {
        table.setRowHeight(20);
        // Scales the current font by 1.2, for example 12pt becomes 14.4pt. This matches the
        // 20-pixel row height set just above.
        table.setFont(table.getFont().deriveFont(table.getFont().getSize2D() * 1.2f));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Makes a cell edit stop when the table loses focus, so the save listener below also fires
        // when the user clicks elsewhere.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        table.addPropertyChangeListener(e -> {
            // JTable fires "tableCellEditor" with a null new value when it removes its editor.
            // This happens after an edit is stopped or cancelled, and each such time the selected
            // row's current value is sent.
            if( "tableCellEditor".equals(e.getPropertyName()) && e.getNewValue() == null )
            {
                try
                {
                    // With single selection the row being edited is the selected row, so its key
                    // and value are the ones just edited.
                    CustomerPropertyParam param = paramTableModel.getSelectedRow();

                    // Parameters are addressed on the server by the path "/customer/properties/"
                    // plus the parameter key, for example "/customer/properties/phone" for a key
                    // "phone".
                    context.getWebService(CustomerService.class, 0)
                        .customerParameterUpdate(context.getCustomerId(), "/customer/properties/" + param.getKey(), param.getValue());

                    // keep the local customer data in sync
                    JSONObject customer = context.getCustomer().optJSONObject("customer");
                    // The nested "customer" and "properties" objects are created when absent, so
                    // the put below never hits a missing parent.
                    if(customer == null)
                    {
                        customer = new JSONObject();
                        context.getCustomer().put("customer", customer);
                    }
                    JSONObject properties = customer.optJSONObject("properties");
                    if(properties == null)
                    {
                        properties = new JSONObject();
                        customer.put("properties", properties);
                    }
                    properties.put(param.getKey(), param.getValue());

                    System.out.println(context.getCustomer().toString(4));
                }
                catch( Exception ex )
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(BGSwingUtilites.wrapScrollPane(table, 800, 400),
           new GridBagConstraints(0, 0,
               1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
               new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }

    /**
     * Login choices are built from every e-mail of the customer's contacts ("value" of each entry
     * of /customer/contact/email). Each gets id 0, so entries are told apart only by title.
     */
    private JPanel getLoginPasswordPanel()
    {
       logins = new BGUComboBox<>();
        final List<IdTitle> contacts = new ArrayList<>();
        // optQuery resolves a JSON pointer. Anything other than an object at "/customer/contact",
        // including nothing, leaves the login list empty.
        final Object customerContact = context.getCustomer().optQuery("/customer/contact");
        if( customerContact instanceof JSONObject )
        {
            JSONObject customerContactJson = (JSONObject)customerContact;
            JSONArray emails = customerContactJson.optJSONArray("email");
            // The null check in the loop condition lets a contact object without an "email" array
            // produce zero entries instead of failing.
            for( int index = 0; emails != null && index < emails.length(); index++ )
            {
                contacts.add(new IdTitle(0, emails.getJSONObject(index).optString("value")));
            }
        }
        logins.setData(contacts);

        password = new BGTextField(10);
        password.setHorizontalAlignment(SwingConstants.CENTER);
        password.setFont(password.getFont().deriveFont(password.getFont().getSize2D() * 1.3f).deriveFont(Font.BOLD));

        autoPassword = new BGButton("сгенерировать новый пароль");
        // Fills the field with a random whole number below ten billion, so up to ten digits and
        // not zero-padded. For example, a draw of 0.0123 gives 123000000.
        autoPassword.addActionListener(e -> password.setText(String.valueOf((long)(new SecureRandom().nextDouble() * 10000000000l))));

        sendPassword = new JCheckBox("отправить пароль на e-mail");

        final JPanel panel = new JPanel(new GridBagLayout());

        // Every row uses column 0 with RELATIVE y, so labels and fields stack vertically in the
        // order they are added.
        panel.add(new JLabel("Логин (e-mail):"),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));

        panel.add(logins,
           new GridBagConstraints(0, GridBagConstraints.RELATIVE,
               1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
               new Insets(2, 5, 0, 5), 0, 0));

        panel.add(new JLabel("Пароль:"),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));

        panel.add(password,
           new GridBagConstraints(0, GridBagConstraints.RELATIVE,
               1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
               new Insets(2, 5, 5, 5), 0, 0));

        panel.add(autoPassword,
           new GridBagConstraints(0, GridBagConstraints.RELATIVE,
               1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
               new Insets(2, 5, 5, 5), 0, 0));

        panel.add(sendPassword,
           new GridBagConstraints(0, GridBagConstraints.RELATIVE,
               1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
               new Insets(0, 5, 5, 5), 0, 0));

        // The glue takes all extra vertical space (weighty 1.0), which keeps the controls above
        // pinned to the top of the panel.
        panel.add(Box.createGlue(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                        1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    private JPanel getContractAccessModePanel()
    {
       this.accessMode = new BGUComboBox<>();
        // Four access modes with ids 1 to 4. Modes 3 and 4 refer to the contract list panel added
        // below this combo box.
        accessMode.setData(Arrays.asList(
            new IdTitle(1, "разрешен к всем договорам клиента"),
            new IdTitle(2, "разрешен к всем подтвержденным договорам"),
            new IdTitle(3, "разрешен к выбранным ниже договорам"),
            new IdTitle(4, "запрещен к выбранным ниже договорам")));

        final JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Доступ:"),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0));

        panel.add(accessMode,
            new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 5, 5), 0, 0));

        // Both panels share row 0 with equal weights, so the access panel gets the same width as
        // the login panel.
        panel.add(new BGControlPanelListSelect(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 5, 5, 5), 0, 0));

        return panel;
    }

    private JDialog getDialog()
    {
        return optionPane.getDialog();
    }


    /**
     * Binds the parameter table to CustomerPropertyParam rows. The "title" column names the
     * parameter and the "value" column holds the text that the edit listener sends to the server.
     */
    public class ParamTableModel extends BGTableModel<CustomerPropertyParam>
{
        public ParamTableModel()
        {
            // The fully qualified class name is passed to the base model, giving this table a
            // fixed identifier.
            super(ParamTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Параметр", 100, 200, 300, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", String.class, 0, -1, -1, "value", false, true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }
}
