/*
 * Builds the Swing panel for editing a private-person customer, with a client column (name, INN,
 * gender, birthday), a document table, and an inherited contacts column. jbInit creates the field
 * objects and lays out the three columns. setData then loads stored values into each field and
 * picks which document parameter list fills the table, based on the stored document type.
 * Double-clicking a table row opens a list, text or date editor dialog according to the row's
 * type. Each editor writes through customerParamPanel.updateCustomerValue only when the context's
 * customer id is positive.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerFizDocument;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Панель редактирования данных физического лица.
 */
public class CustomerParamFPanel extends CustomerParamCommonPanel {

    // поля создаются в jbInit, который выполняется ещё в конструкторе родителя
    private CustomerParamDate bDate;
    /**
     * These fields have no initializers on purpose: an initializer would run after the parent
     * constructor returns and would overwrite the component that jbInit already assigned.
     */
    private CustomerParamButton gender;

    private CustomerParamTextField inn;
    private CustomerParamTextField lastName;
    private CustomerParamTextField firstName;
    private CustomerParamTextField middleName;

    /**
     * Shared by the double-click listener, which reads the selected row, and by setData, which
     * replaces the rows and fills their values.
     */
    private DocumentParamTableModel documentParamTableModel;

    /**
     * Field initializers like this run only after the parent constructor returns, so these lists
     * exist for setData but are still null inside jbInit. Every document list starts with
     * DOCUMENT_TYPE, so the type row stays in the table whichever document is shown. The same
     * DocumentParam objects are reused on every setData call, and their values are overwritten
     * each time.
     */
    List<DocumentParam> passport_rf = Arrays.asList(
            new DocumentParam( Customer.CustomerFizDocument.DOCUMENT_TYPE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_RF_SERIAL ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_RF_NUMBER ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_RF_CODE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_RF_WHO_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_RF_WHEN_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_RF_ADDRESS )
    );

    /**
     * Shown when the stored document type is "passport_foreign".
     */
    List<DocumentParam> passport_foreign = Arrays.asList(
            new DocumentParam( Customer.CustomerFizDocument.DOCUMENT_TYPE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_FOREIGN_COUNTRY ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_FOREIGN_NUMBER ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_FOREIGN_WHO_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_FOREIGN_WHEN_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.PASSPORT_FOREIGN_WHEN_EXPIRE )
    );

    /**
     * Shown when the stored document type is "residence_permit".
     */
    List<DocumentParam> residence_permit = Arrays.asList(
            new DocumentParam( Customer.CustomerFizDocument.DOCUMENT_TYPE ),
            new DocumentParam( Customer.CustomerFizDocument.RESIDENCE_PERMIT_NUMBER ),
            new DocumentParam( Customer.CustomerFizDocument.RESIDENCE_PERMIT_WHO_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.RESIDENCE_PERMIT_WHEN_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.RESIDENCE_PERMIT_WHEN_EXPIRE )
    );

    /**
     * Shown when the stored document type is "ident_card".
     */
    List<DocumentParam> ident_card = Arrays.asList(
            new DocumentParam( Customer.CustomerFizDocument.DOCUMENT_TYPE ),
            new DocumentParam( Customer.CustomerFizDocument.IDENT_CARD_SERIAL ),
            new DocumentParam( Customer.CustomerFizDocument.IDENT_CARD_NUMBER ),
            new DocumentParam( Customer.CustomerFizDocument.IDENT_CARD_WHO_GIVE ),
            new DocumentParam( Customer.CustomerFizDocument.IDENT_CARD_WHEN_GIVE )
    );

    /**
     * The constructor does no layout itself; all components are built through the jbInit hook.
     */
    public CustomerParamFPanel(CustomerParamPanel customerParamPanel) {
        super(customerParamPanel);
    }

    /**
     * Lays out three columns at gridx 0, 1 and 2. Only the contacts column has weightx 1, so all
     * extra horizontal space goes to it while the client and document columns keep their own
     * sizes.
     */
    protected void jbInit() throws Exception {
        int gridx = 0;
        setLayout(new GridBagLayout());

        add(getClientPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(getDocumentPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(getContactsPanel(true, CustomerContactType.MOBILE, CustomerContactType.PHONE, CustomerContactType.EMAIL), new GridBagConstraints(gridx, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Возвращает панель первой колонки.
     *
     * @return панель 1 колонки
     */
    private JPanel getClientPanel() {
        // Each validation pattern comes from clientSetup, with the literal as fallback. The
        // default name pattern accepts spaces, hyphens and Cyrillic letters, and because of `*` it
        // also accepts an empty string.
        lastName = new CustomerParamTextField(Customer.Keys.LAST_NAME, 20, clientSetup.get("dbinfo.customer.f.fio.last.regexp", "^[ \\-А-Яа-я]*$"), customerParamPanel);
        firstName = new CustomerParamTextField(Customer.Keys.FIRST_NAME, 20, clientSetup.get("dbinfo.customer.f.fio.first.regexp", "^[ \\-А-Яа-я]*$"), customerParamPanel);
        middleName = new CustomerParamTextField(Customer.Keys.MIDDLE_NAME, 20, clientSetup.get("dbinfo.customer.f.fio.middle.regexp", "^[ \\-А-Яа-я]*$"), customerParamPanel);
        // The default INN pattern requires exactly 12 digits, so an empty or 10-digit value does
        // not match unless the setting is overridden.
        inn = new CustomerParamTextField(Customer.Keys.INN, 20, clientSetup.get("dbinfo.customer.f.inn.regexp", "^[0-9]{12}$"), customerParamPanel);

        int gridy = 0;

        // The height of 165 matches the height of the document table's scroll pane, so the first
        // two columns line up.
        Dimension dimension = new Dimension( 400, 165 );

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.setBorder(BorderFactory.createTitledBorder("Клиент"));

        // Фамилия
        panel.add(new JLabel(lastName.getTitle() + ":"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
        panel.add(lastName, new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 3, 5), 0, 0));

        // Имя
        panel.add(new JLabel(firstName.getTitle() + ":"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
        panel.add(firstName, new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 3, 5), 0, 0));

        // Отчество
        panel.add(new JLabel(middleName.getTitle() + ":"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 3, 0), 0, 0));
        panel.add(middleName, new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 3, 5), 0, 0));

        // ИНН
        panel.add(new JLabel(inn.getTitle() + ":"),  new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
        panel.add(inn,	 new GridBagConstraints(1, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        // Блок "пол, д/р"
        panel.add( getGenderBirthdayPanel(), new GridBagConstraints(0, gridy, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        return panel;
    }

    private JPanel getGenderBirthdayPanel() {
        // The gender control is built with two captions and a fixed 30x26 size, and is bound to
        // the GENDER key through customerParamPanel.
        gender = new CustomerParamButton(new Dimension(30, 26), "М", "Ж", Customer.Keys.GENDER.key(), customerParamPanel);
        bDate = new CustomerParamDate(Customer.Keys.BIRTHDAY.key(), customerParamPanel);

        int gridx = 0;

        JPanel panel = new JPanel(new GridBagLayout());

        // Пол
        panel.add(new JLabel(Customer.Keys.GENDER.description() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
        panel.add(gender, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        // Дата рождения
        panel.add(new JLabel(Customer.Keys.BIRTHDAY.description() + ":"), new GridBagConstraints(gridx++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
        // gridx is not incremented here because this is the last cell. The birthday label's
        // weightx of 1, combined with its EAST anchor, pushes the label and date control to the
        // right edge of the row.
        panel.add(bDate, new GridBagConstraints(gridx, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }

    private JPanel getDocumentPanel() {
        documentParamTableModel = new DocumentParamTableModel();
        BGUTable table = new BGUTable(documentParamTableModel);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double-click opens an editor; single clicks just move the selection.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    DocumentParam documentParam = documentParamTableModel.getSelectedRow();
                    // No selected row means the click landed outside any row, so nothing opens.
                    if (documentParam == null) {
                        return;
                    }

                    // The chosen editor depends on the parameter's type string. A type other than
                    // "list", "text" or "date" opens no dialog.
                    if ("list".equals(documentParam.data.type())) {
                        List<KeyValue> values = Stream.of(
                                CustomerFizDocument.PASSPORT_RF,
                                CustomerFizDocument.PASSPORT_FOREIGN,
                                CustomerFizDocument.RESIDENCE_PERMIT,
                                CustomerFizDocument.IDENT_CARD
                        ).map(document -> {
                            // Only the part of the document key after the last "/" becomes the
                            // option key that ParamListEditor saves. For example, a key ending in
                            // "/x" gives "x", and a key with no "/" is used whole.
                            String[] segments = document.key().split("/");
                            return new KeyValue(segments[segments.length - 1], document.description());
                        }).toList();
                        new ParamListEditor("Редактор параметра \"" + documentParam.data.description() + "\"", documentParam, values).open();
                    } else if ("text".equals(documentParam.data.type())) {
                        new ParamTextEditor("Редактор параметра \"" + documentParam.data.description() + "\"", documentParam).open();
                    } else if ("date".equals(documentParam.data.type())) {
                        new ParamDateEditor("Редактор параметра \"" + documentParam.data.description() + "\"", documentParam).open();
                    }
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Документ"));
        // The 550x165 scroll pane, with weights 1 and 1, lets the table take all the space inside
        // the titled border.
        panel.add(BGSwingUtilites.wrapScrollPane(table, 550, 165), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 5), 0, 0));
        return panel;
    }

    /**
     * Устанавливает данные в компоненты из БД.
     */
    public void setData() {
        // Загрузка простых составных частей панели
        gender.setData();
        // bDate is null-checked but gender, inn and the name fields are not, so setData must run
        // only after jbInit has built getClientPanel and getGenderBirthdayPanel.
        if (bDate != null){
            bDate.setData();
        }
        inn.setData();
        lastName.setData();
        firstName.setData();
        middleName.setData();

        // Загрузка списка контактов клиента
        contacts.forEach( CustomerContactField::setData );

        //отображение таблицы с параметрами документов
        Object object = customerParamPanel.getContext().getCustomer().optQuery(Customer.CustomerFizDocument.DOCUMENT_TYPE.key());
        // A customer with no stored document type is treated as "passport_rf". Any unrecognized
        // string also falls to the switch default below.
        object = Optional.ofNullable(object).orElse("passport_rf");

        // Rows must be replaced before the value loop below, because that loop fills only the rows
        // the model holds at that moment.
        documentParamTableModel.setData(switch ((String) object) {
            case "passport_foreign" -> passport_foreign;
            case "residence_permit" -> residence_permit;
            case "ident_card" -> ident_card;
            default -> passport_rf;
        });

        // Each row's value is read from the customer object by the parameter's own key.
        documentParamTableModel.getRows().forEach(this::setParamData);
    }

    public void setParamData(DocumentParam documentParam) {
        Object object = customerParamPanel.getContext().getCustomer().optQuery(documentParam.data.key());
        // A missing value becomes "" rather than null. This lets the editors call
        // data.value.equals safely, and lets getValueAt show an absent document type as the RF
        // passport description.
        documentParam.value = object == null ? "" : String.valueOf(object);
    }

    /**
     * Установка доступности компонентов панели.
     */
    @Override
    public void setEnabled( boolean enabled ){
        // Disabling the panel alone would not reach the child components, so the recursive walk
        // below follows.
        super.setEnabled(enabled);

        setEnabledForContainer(this, enabled);
    }

    /**
     * Recursion descends only into JPanel children. Other containers are enabled or disabled
     * themselves, but their own children are not visited.
     */
    private void setEnabledForContainer(JPanel container, boolean enabled) {
        for( Component component : container.getComponents()){
            component.setEnabled(enabled);
            if (component instanceof JPanel){
                setEnabledForContainer((JPanel) component, enabled);
            }
        }
    }

    /**
     * Two-column model over DocumentParam rows. The column identifiers "name" and "value" are what
     * getValueAt switches on.
     */
    class DocumentParamTableModel extends BGTableModel<DocumentParam> {

        public DocumentParamTableModel() {
            // The model's class name is passed as its identifier to BGTableModel.
            super(DocumentParamTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Параметр", 100, 100, 100, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", 100, 200, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(DocumentParam val, int column) throws Exception {
            // Column identifiers come from initColumns, so renaming "name" or "value" there
            // requires the same change here.
            String identifier = getIdentifier(column);
            if ("name".equals(identifier)) {
                return val.data.description();
            }
            if ("value".equals(identifier)) {
                // For the type row, the stored short code is turned into the document's
                // description. "" and "passport_rf" both show the RF passport, and an unknown code
                // is shown as stored.
                if (val.data == Customer.CustomerFizDocument.DOCUMENT_TYPE) {
                    if ("".equals(val.value) || "passport_rf".equals(val.value)) {
                        return CustomerFizDocument.PASSPORT_RF.description();
                    } else if ("passport_foreign".equals(val.value)) {
                        return CustomerFizDocument.PASSPORT_FOREIGN.description();
                    } else if ("residence_permit".equals(val.value)) {
                        return CustomerFizDocument.RESIDENCE_PERMIT.description();
                    } else if ("ident_card".equals(val.value)) {
                        return CustomerFizDocument.IDENT_CARD.description();
                    } else {
                        return val.value;
                    }
                } else if ("date".equals(val.data.type())) {
                    // Dates are stored as yyyy-MM-dd and displayed as dd.MM.yyyy. The editor
                    // converts them back to the stored pattern before saving.
                    return TimeUtils.format(TimeUtils.parseDate(val.value, "yyyy-MM-dd"), "dd.MM.yyyy");
                } else {
                    return val.value;
                }
            }
            // Any other column identifier falls back to the base model's lookup.
            return super.getValueAt(val, column);
        }
    }

    /**
     * Mutable row holder that pairs a document parameter descriptor with its stored string value.
     * value stays null until setParamData runs, and afterwards it is never null.
     */
    class DocumentParam {

        private CustomerFizDocument data;

        private String value;

        public DocumentParam(CustomerFizDocument data) {
            this.data = data;
        }
    }

    class ParamListEditor extends BGEditorDialog<DocumentParam> {

        private List<KeyValue> values;

        /**
         * Created at construction, so doDialogPanel fills an existing list rather than building a
         * new one.
         */
        private BGUList<KeyValue> list = new BGUList<>();

        public ParamListEditor(String title, DocumentParam data, List<KeyValue> values) {
            super(title, data);
            this.values = values;
        }

        @Override
        public void doDialogPanel() {
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setData(values);
            panel.add(BGSwingUtilites.wrapScrollPane(list, 400, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
            // Preselects the option whose key equals the row's current stored value, so the dialog
            // opens on the current document type.
            ClientUtils.setKeyValueListSelection(list, data.value, null);
        }

        @Override
        public boolean doApply() throws Exception {
            KeyValue keyValue = list.getSelectedValue();
            // A value is written only when an option is selected and the customer already has a
            // positive id. The row's local value is updated too, so the table shows the new type
            // without a reload.
            if (keyValue != null && customerParamPanel.getContext().getCustomerId() > 0 && !data.data.key().equals(keyValue.getKey())) {
                customerParamPanel.updateCustomerValue(data.data.key(), keyValue.getKey());
                data.value = keyValue.getKey();
                return true;
            }
            return false;
        }
    }

    class ParamTextEditor extends BGEditorDialog<DocumentParam> {

        private JTextField field;

        public ParamTextEditor(String title, DocumentParam data) {
            super(title, data);
            field = new JTextField(40);
        }

        @Override
        public void doDialogPanel() {
            panel.add(field, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
            // The field starts with the current stored value; for an absent parameter that is "".
            field.setText(data.value);
        }

        @Override
        public boolean doApply() throws Exception {
            String value = field.getText();
            // Nothing is sent to the server when the text is unchanged or the customer id is not
            // positive. In those cases false is returned.
            if (value != null && customerParamPanel.getContext().getCustomerId() > 0 && !data.value.equals(value)) {
                customerParamPanel.updateCustomerValue(data.data.key(), value);
                return true;
            }
            return false;
        }
    }

    class ParamDateEditor extends BGEditorDialog<DocumentParam> {

        private CalendarPanel controlPanelDate;

        public ParamDateEditor(String title, DocumentParam data) {
            super(title, data);
            controlPanelDate = new CalendarPanel();
        }

        @Override
        public void doDialogPanel() {
            panel.add(controlPanelDate, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
            // The current value is parsed with the same yyyy-MM-dd pattern used for storage and
            // for table display.
            controlPanelDate.setCalendar(TimeUtils.parseCalendar(data.value, "yyyy-MM-dd"));
        }

        @Override
        public boolean doApply() throws Exception {
            Calendar value = controlPanelDate.getCalendar();
            // A null calendar means no date was chosen, so nothing is saved.
            if (value != null && customerParamPanel.getContext().getCustomerId() > 0) {
                // The chosen date is formatted back to yyyy-MM-dd before comparing, so reselecting
                // the stored date counts as no change and skips the update.
                String valueStr = TimeUtils.format(value, "yyyy-MM-dd");
                if (!data.value.equals(valueStr)) {
                    customerParamPanel.updateCustomerValue(data.data.key(), valueStr);
                    return true;
                }
            }
            return false;
        }
    }
}
