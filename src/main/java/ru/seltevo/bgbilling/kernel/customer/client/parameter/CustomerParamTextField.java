/*
 * A single-line editor for one customer field. It checks and saves its text through
 * CustomerParamPanel.updateCustomerValue, and keeps oldValue as the last known stored value.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;

/**
 * Поле клиента key: изменённое значение сохраняется по Enter или при уходе из поля, если оно
 * подходит под регулярное выражение regexp; иначе показывается ошибка и возвращается прежнее
 * значение. По правой кнопке - история изменений поля.
 */
public class CustomerParamTextField
    extends JTextField {

    private final Customer.Keys key;
    private final String regexp;
    private final CustomerParamPanel customerParamPanel;
    private String oldValue = "";

    public CustomerParamTextField( Customer.Keys key, int columns, String regexp, CustomerParamPanel customerParamPanel ) {
        super( columns );
        this.key = key;
        this.regexp = regexp;
        this.customerParamPanel = customerParamPanel;

        // Enter and focus loss both call save. After a successful save on Enter, the following
        // focus loss sees unchanged text and writes nothing.
        addActionListener( e -> save() );
        addFocusListener( new FocusAdapter() {

            @Override
            public void focusLost( FocusEvent e ) {
                save();
            }
        } );
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add( "История изменений" ).addActionListener( e -> new CustomerParamHistoryDialog( key.description(), key.key(), customerParamPanel ) );
        setComponentPopupMenu( popupMenu );
    }

    public String getTitle() {
        return key.description();
    }

    public void setData() {
        Object value = customerParamPanel.getContext().getCustomer().optQuery( key.key() );
        oldValue = value == null ? "" : String.valueOf( value );
        setText( oldValue );
    }

    private void save() {
        String text = getText();
        // Unchanged text, or no customer (id 0 or less), skips saving. Without a customer the
        // edited text stays in the field.
        if( text.equals( oldValue ) || customerParamPanel.getContext().getCustomerId() <= 0 ) {
            return;
        }
        // matches needs the whole text to fit the pattern. For example, with ^[0-9]{10}$ the text
        // 123 fails, so the field reverts to oldValue before the error is shown.
        if( !text.matches( regexp ) ) {
            setText( oldValue );
            ClientUtils.showErrorMessageDialog( "Неверное значение поля \"" + getTitle() + "\": " + text );
            return;
        }
        if( customerParamPanel.updateCustomerValue( key.key(), text ) ) {
            // oldValue follows only a successful save, so after a failure the next Enter or focus
            // loss tries again.
            oldValue = text;
        }
    }
}
