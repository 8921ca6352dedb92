package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договоров в дереве меток: родительская метка (0 - корень) и есть ли она у договора.
 */
public class ContractLabelTreeItem
    extends IdTitle {

    private int parentId;
    private boolean selected;

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected( boolean selected ) {
        this.selected = selected;
    }
}
