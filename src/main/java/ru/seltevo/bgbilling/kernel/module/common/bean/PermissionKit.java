package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Набор прав; домены, на которые он действует.
 */
public class PermissionKit
    extends IdTitle {

    private List<Integer> domenIds = new ArrayList<>();

    public List<Integer> getDomenIds() {
        return domenIds;
    }

    public void setDomenIds( List<Integer> domenIds ) {
        this.domenIds = domenIds;
    }
}
