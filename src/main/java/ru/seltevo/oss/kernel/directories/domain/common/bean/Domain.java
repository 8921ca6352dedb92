/*
 * One row of the domain table, plus a list of child domains that DomainDao.tree fills in. The list
 * starts empty, so a leaf has an empty children list rather than null unless setChildren replaces
 * it.
 */
package ru.seltevo.oss.kernel.directories.domain.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Домен: код, родитель (0 - верхний уровень), название и, в дереве доменов, дочерние домены.
 */
public class Domain
    extends IdTitle {

    private int parentId;
    private List<Domain> children = new ArrayList<>();

    public Domain() {
    }

    public Domain( int id, int parentId, String title ) {
        super( id, title );
        this.parentId = parentId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }

    public List<Domain> getChildren() {
        return children;
    }

    public void setChildren( List<Domain> children ) {
        this.children = children;
    }
}
