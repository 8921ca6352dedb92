/*
 * A multi-line editor for one customer field. It loads its text through setData and writes changes
 * back through CustomerParamPanel.updateCustomerValue.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;

/**
 * Многострочное поле клиента key: изменённое значение сохраняется при уходе из поля. По правой
 * кнопке - история изменений поля.
 */
public class CustomerParamTextArea
    extends JTextArea {

    private final Customer.Keys key;
    private final CustomerParamPanel customerParamPanel;
    /**
     * The last value loaded or saved successfully. save compares against it to skip unchanged
     * text.
     */
    private String oldValue = "";

    public CustomerParamTextArea( Customer.Keys key, int rows, int columns, CustomerParamPanel customerParamPanel ) {
        super( rows, columns );
        this.key = key;
        this.customerParamPanel = customerParamPanel;
        setLineWrap( true );
        setWrapStyleWord( true );

        // Only focus loss saves. In a text area Enter inserts a line break, so there is no action
        // listener as in the single-line field.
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
        // Saves only changed text, and only for an existing customer; the text is not checked
        // against any pattern. oldValue moves only on success, so a failed save is retried on the
        // next focus loss.
        if( !text.equals( oldValue ) && customerParamPanel.getContext().getCustomerId() > 0 && customerParamPanel.updateCustomerValue( key.key(), text ) ) {
            oldValue = text;
        }
    }
}
