package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договоров в дереве меток (parentId 0 - верхний уровень).
 */
public class ContractLabelTreeItem
    extends IdTitle {

    private int parentId;
    private List<ContractLabelTreeItem> children = new ArrayList<>();

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }

    @XmlTransient
    public List<ContractLabelTreeItem> getChildren() {
        return children;
    }
}
