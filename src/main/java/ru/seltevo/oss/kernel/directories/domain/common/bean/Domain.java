package ru.seltevo.oss.kernel.directories.domain.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Домен (parentId 0 - верхний уровень).
 */
public class Domain
    extends IdTitle {

    private int parentId;

    public int getParentId() {
        return parentId;
    }

    public void setParentId( int parentId ) {
        this.parentId = parentId;
    }
}
