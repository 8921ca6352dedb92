/*
 * A contract label bean that carries its parent id and its own list of child labels, so a whole
 * hierarchy can travel as nested objects.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договора: код, родитель (0 - верхний уровень), название и дочерние метки.
 */
public class ContractLabelTreeItem
    extends IdTitle {

    private int parentId;
    /**
     * The list starts empty and mutable so builders can append to it directly. setChildren
     * replaces the reference without copying.
     */
    private List<ContractLabelTreeItem> children = new ArrayList<>();

    public ContractLabelTreeItem() {
    }

    public ContractLabelTreeItem( int id, int parentId, String title ) {
        super( id, title );
        this.parentId = parentId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }

    public List<ContractLabelTreeItem> getChildren() {
        return children;
    }

    public void setChildren( List<ContractLabelTreeItem> children ) {
        this.children = children;
    }
}
