/*
 * Contract parameter that a pattern's wizard asks for: an IdTitle plus a numeric type and a
 * required flag, both plain mutable fields that start as 0 and false.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр договора, который мастер шаблона запрашивает при создании договора.
 */
public class ContractParameterData
    extends IdTitle {

    private int type;
    private boolean required;

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired( boolean required ) {
        this.required = required;
    }
}
