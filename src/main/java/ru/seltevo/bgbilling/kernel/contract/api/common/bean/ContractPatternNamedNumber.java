/*
 * Named counter: id and title come from IdTitle, and index holds the counter value, starting at 0.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Именованный номер: счётчик index под названием title.
 */
public class ContractPatternNamedNumber
    extends IdTitle {

    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }
}
