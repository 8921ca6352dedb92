/*
 * Bundles the inputs of a list editor dialog into one object, filled by chained setters that each
 * return this.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import org.json.JSONArray;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;

/**
 * Данные диалога правки списка клиента (контактов, банковских реквизитов): панель клиента, через
 * которую сохраняется список, вид контактов, заголовок и сам список.
 */
public class CustomerParamEditorData {

    /**
     * These fields are package-private, so classes in this package read them directly; only data
     * has a getter.
     */
    CustomerParamPanel customerParamPanel;
    CustomerContactType contactType;
    String parameterTitle;
    ClientContext clientContext;
    /**
     * Starts as an empty array, so getData returns null only after setData(null). setData stores
     * the given array itself rather than a copy, so the dialog's edits reach the caller's array.
     */
    private JSONArray data = new JSONArray();

    public CustomerParamEditorData setCustomerParamPanel( CustomerParamPanel customerParamPanel ) {
        this.customerParamPanel = customerParamPanel;
        return this;
    }

    public CustomerParamEditorData setContactType( CustomerContactType contactType ) {
        this.contactType = contactType;
        return this;
    }

    public CustomerParamEditorData setParameterTitle( String parameterTitle ) {
        this.parameterTitle = parameterTitle;
        return this;
    }

    public CustomerParamEditorData setClientContext( ClientContext clientContext ) {
        this.clientContext = clientContext;
        return this;
    }

    public CustomerParamEditorData setData( JSONArray data ) {
        this.data = data;
        return this;
    }

    public JSONArray getData() {
        return data;
    }
}
