package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договора в дереве меток: код, название и родительская метка (0 - верхний уровень).
 */
public class ContractLabelTreeItem
    extends IdTitle {

    private int parentId;

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }
}
