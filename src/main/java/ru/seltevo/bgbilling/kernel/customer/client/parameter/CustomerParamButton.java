/*
 * A toggle button for a two-valued customer field. setData shows the stored value, and each click
 * tries to save the other value through CustomerParamPanel.updateCustomerValue.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * Поле клиента fieldKey с одним из двух значений textA и textB: нажатие сохраняет другое
 * значение (пустое поле получает textA).
 */
public class CustomerParamButton
    extends JButton {

    private final String fieldKey;
    private final CustomerParamPanel customerParamPanel;

    public CustomerParamButton( Dimension size, String textA, String textB, String fieldKey, CustomerParamPanel customerParamPanel ) {
        this.fieldKey = fieldKey;
        this.customerParamPanel = customerParamPanel;
        setPreferredSize( size );
        setMinimumSize( size );
        setMargin( new Insets( 0, 0, 0, 0 ) );

        addActionListener( e -> {
            // Text equal to textA gives textB. Any other text, including empty or unexpected text,
            // gives textA.
            String value = textA.equals( getText() ) ? textB : textA;
            // The label changes only if a customer exists and the save reports success, so a
            // failed save leaves the button showing the stored value.
            if( customerParamPanel.getContext().getCustomerId() > 0 && customerParamPanel.updateCustomerValue( fieldKey, value ) ) {
                setText( value );
            }
        } );
    }

    public void setData() {
        Object value = customerParamPanel.getContext().getCustomer().optQuery( fieldKey );
        // A missing field shows as empty text, which the next click turns into textA.
        setText( value == null ? "" : String.valueOf( value ) );
    }
}
