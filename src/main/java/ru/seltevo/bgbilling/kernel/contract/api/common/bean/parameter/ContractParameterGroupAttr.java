/*
 * Adds an int type code to the id and title inherited from IdTitle. The no-argument constructor
 * leaves type at 0, while the three-argument one hands id and title to IdTitle before storing
 * type.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр договора: код, название, тип (EntitySpecAttrType).
 */
public class ContractParameterGroupAttr extends IdTitle {

    private int type;

    public ContractParameterGroupAttr() {
    }

    public ContractParameterGroupAttr( int id, String title, int type ) {
        super( id, title );
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }
}
