/*
 * Bean for a tariff tree node: tree code, parent, free-text data and a children list that is not
 * transferred.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.common.model.IdTitle;

/**
 * Узел дерева тарифа (parentId 0 - верхний уровень) с названием и данными узла.
 */
public class TariffTreeNode
    extends IdTitle {

    private int treeId;
    private int parentId;
    /**
     * Defaults to an empty string, not null.
     */
    private String data = "";
    private List<TariffTreeNode> children = new ArrayList<>();

    public int getTreeId() {
        return treeId;
    }

    public void setTreeId( int treeId ) {
        this.treeId = treeId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }

    public String getData() {
        return data;
    }

    public void setData( String data ) {
        this.data = data;
    }

    /**
     * Transient for XML binding; nodes travel as a flat list and are nested by parentId.
     */
    @XmlTransient
    public List<TariffTreeNode> getChildren() {
        return children;
    }
}
