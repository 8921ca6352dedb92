/*
 * Modal dialog over the client frame for picking or typing an address.
 * loadEmailListFromContractParameter fills the combo box through a contract or customer service.
 * send reads the edited text, closes the dialog and reports the address as a property change,
 * while cancel and closing the window dispose with no event. A caller registers the "selectEmail"
 * listener and loads addresses before showing the dialog, since showing a modal dialog blocks
 * until it closes.
 */
package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * Выбор адреса, на который отправить документ: адрес выбирается из загруженного списка или
 * вводится вручную. По кнопке "Отправить" диалог закрывается и сообщает адрес изменением
 * свойства "selectEmail" (новое значение - строка адреса).
 */
public class BGEmailDialog extends JDialog {

    private final JComboBox<String> address = new JComboBox<>();

    public BGEmailDialog() {
        super( BGClient.getFrame(), "Отправка по e-mail", true );
        // Editable so that an address not in the list can be typed; the prototype value only sets
        // the box width.
        address.setEditable( true );
        address.setPrototypeDisplayValue( "name.surname@example-domain.ru" );

        BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
        buttons.getButtonOk().setText( "Отправить" );
        // Both buttons share this listener; any command other than "ok" closes the dialog without
        // reporting.
        buttons.addActionListener( e -> {
            if( "ok".equals( e.getActionCommand() ) ) {
                send();
            }
            else {
                dispose();
            }
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Адрес:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE, new Insets( 10, 10, 0, 5 ), 0, 0 ) );
        panel.add( address, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
        panel.add( buttons, new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.SOUTHEAST,
                                                    GridBagConstraints.NONE, new Insets( 10, 10, 10, 10 ), 0, 0 ) );
        setContentPane( panel );
        // Pressing Enter in the dialog triggers the send button.
        getRootPane().setDefaultButton( buttons.getButtonOk() );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        pack();
        setLocationRelativeTo( getOwner() );
    }

    /**
     * Загружает адреса договора contractId: из его параметра-списка адресов parameterId, а при
     * parameterId &lt;= 0 - адреса контрагента, привязанного к договору. Ошибка показывается, список
     * тогда остаётся пустым.
     */
    public void loadEmailListFromContractParameter( int contractId, int parameterId ) {
        List<String> emails = new ArrayList<>();
        try {
            ClientContext context = new ClientContext( "contract", 0, contractId, "" );
            if( parameterId > 0 ) {
                // A parameter of another type makes the cast throw ClassCastException, which lands
                // in the catch and is shown like a service error.
                EntityAttrEmail attr = (EntityAttrEmail)context.getWebService( ContractService.class, 0 )
                    .contractParameterGet( contractId, parameterId );
                if( attr != null ) {
                    attr.getContactList().forEach( contact -> emails.add( contact.getAddress() ) );
                }
            }
            else {
                emails.addAll( context.getWebService( CustomerService.class, 0 ).customerEmails( 0, contractId ) );
            }
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
        // The box is cleared even after an error, so a failed load shows only addresses gathered
        // before the failure.
        address.removeAllItems();
        // Null and blank entries and repeats are dropped in first-seen order, and the first
        // remaining address is preselected.
        emails.stream().filter( email -> email != null && !email.isBlank() ).distinct().forEach( address::addItem );
        if( address.getItemCount() > 0 ) {
            address.setSelectedIndex( 0 );
        }
    }

    private void send() {
        // Reading the editor rather than the selected item picks up typed text that was never
        // committed to the list.
        Object item = address.getEditor().getItem();
        String value = item == null ? "" : item.toString().trim();
        if( value.isEmpty() ) {
            ClientUtils.showErrorMessageDialog( "Укажите адрес" );
            return;
        }
        // The dialog closes before the event, and because the old value is null the change always
        // fires.
        dispose();
        firePropertyChange( "selectEmail", null, value );
    }
}
