package ru.seltevo.oss.kernel.directories.domain.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Домен: узел дерева доменов.
 */
public class Domain
    extends IdTitle {

    private int parentId;
    private List<Domain> children = new ArrayList<>();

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
