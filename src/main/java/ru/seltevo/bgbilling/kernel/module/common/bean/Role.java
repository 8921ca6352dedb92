/*
 * Bean for a role that carries its permission kits as full PermissionKit objects, in a list that
 * starts empty. The setter swaps in the given list itself.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль пользователей: наборы разрешений, которые она даёт.
 */
public class Role
    extends IdTitle {

    private List<PermissionKit> permissionKits = new ArrayList<>();

    public Role() {
    }

    public Role( int id, String title ) {
        super( id, title );
    }

    public List<PermissionKit> getPermissionKits() {
        return permissionKits;
    }

    public void setPermissionKits( List<PermissionKit> permissionKits ) {
        this.permissionKits = permissionKits;
    }
}
