package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение справочника параметра-списка; неиспользуемое (inUse false) не предлагается для
 * выбора, но остаётся у договоров, где уже выбрано.
 */
public class ContractParameterListItem
    extends IdTitle {

    /**
     * Defaults to true, so an item built without setInUse is offered for selection.
     */
    private boolean inUse = true;

    public ContractParameterListItem() {
    }

    public boolean isInUse() {
        return inUse;
    }

    public void setInUse( boolean inUse ) {
        this.inUse = inUse;
    }
}
