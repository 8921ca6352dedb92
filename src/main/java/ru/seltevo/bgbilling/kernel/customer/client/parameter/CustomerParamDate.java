/*
 * Date control bound to one customer field, named by fieldKey, that sends each user change to the
 * customer parameter panel. setData loads the stored ISO date string, or clears the control when
 * the value is absent or empty, and records it as oldValue. The listener compares the new date
 * with that value.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import seltevo.billing.module.common.BGControlPanelDateNoB;

import java.time.LocalDate;

public class CustomerParamDate
    extends BGControlPanelDateNoB
{
    private LocalDate oldValue = null;
    private String fieldKey = null;
    private CustomerParamPanel customerParamPanel = null;

    public CustomerParamDate( String fieldKey, CustomerParamPanel customerParamPanel )
    {
        super();

        this.fieldKey = fieldKey;
        this.customerParamPanel = customerParamPanel;

        addPropertyChangeListener( ( e ) -> {
            LocalDate newValue = getLocalDate();
            // Changes are sent only for a customer with a positive id and only for the "date"
            // property. The reference check and the null checks drop the case where both values
            // are null; compareTo then drops equal dates held in different objects.
            if( customerParamPanel.getContext().getCustomerId() > 0 && newValue != oldValue && "date".equals( e.getPropertyName() ) && (oldValue != null || newValue != null) )
            {
                if( oldValue == null || newValue == null || oldValue.compareTo( newValue ) != 0 )
                {
                    // A cleared date is sent as an empty string.
                    customerParamPanel.updateCustomerValue( fieldKey, newValue == null ? "" : newValue.toString() );
                }
            }
        } );
    }

    public void setData()
    {
        Object object = customerParamPanel.getContext().getCustomer().optQuery( fieldKey );
        if( object != null && !"".equals( String.valueOf( object ) ) )
        {
            // oldValue is set before setLocalDate, so if the control reports this load as a
            // change, the listener finds equal values and sends nothing. LocalDate.parse expects
            // the ISO form and throws on anything else.
            oldValue = LocalDate.parse( String.valueOf( object ) );
            setLocalDate( oldValue );
        }
        else
        {
            oldValue = null;
            setLocalDate( null );
        }
    }
}
