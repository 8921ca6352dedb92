package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Роль пользователя и её наборы прав.
 */
public class Role
    extends IdTitle {

    private List<PermissionKit> permissionKits = new ArrayList<>();

    public List<PermissionKit> getPermissionKits() {
        return permissionKits;
    }

    public void setPermissionKits( List<PermissionKit> permissionKits ) {
        this.permissionKits = permissionKits;
    }
}
