/*
 * One value in a list parameter's dictionary, with IdTitle's id and title plus the code of the
 * parameter it belongs to.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение справочника параметра-списка объектов договора.
 */
public class ListValue
    extends IdTitle {

    private int paramId;

    public ListValue() {
    }

    public ListValue( int id, String title ) {
        super( id, title );
    }

    public int getParamId() {
        return paramId;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ListValue setParamId( int paramId ) {
        this.paramId = paramId;
        return this;
    }
}
