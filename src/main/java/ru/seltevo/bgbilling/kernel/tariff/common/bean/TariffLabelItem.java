/*
 * Bean for a tariff label with a parent link, a selected flag and a children list that is built on
 * the client.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка тарифов в дереве меток (parentId 0 - верхний уровень); selected - метка у плана.
 */
public class TariffLabelItem
    extends IdTitle {

    private int parentId;
    private boolean selected;
    /**
     * Filled only when a tree is built, by appending items to it; it has no setter.
     */
    private List<TariffLabelItem> children = new ArrayList<>();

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

    /**
     * Marked transient for XML binding, so children are not transferred and the tree is rebuilt
     * from parentId.
     */
    @XmlTransient
    public List<TariffLabelItem> getChildren() {
        return children;
    }
}
