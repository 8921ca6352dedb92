/*
 * A list-row bean that adds a description and three counts to the id and title inherited from
 * IdTitle. The counts are plain ints that default to 0. This class only stores them; it does not
 * compute them.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Строка списка наборов разрешений: набор и число его действий, групп действий и ролей.
 */
public class PermissionKitItem
    extends IdTitle {

    /**
     * Null until set; there is no default.
     */
    private String description;
    private int actionCount;
    private int actionGroupCount;
    private int roleCount;

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public int getActionCount() {
        return actionCount;
    }

    public void setActionCount( int actionCount ) {
        this.actionCount = actionCount;
    }

    public int getActionGroupCount() {
        return actionGroupCount;
    }

    public void setActionGroupCount( int actionGroupCount ) {
        this.actionGroupCount = actionGroupCount;
    }

    public int getRoleCount() {
        return roleCount;
    }

    public void setRoleCount( int roleCount ) {
        this.roleCount = roleCount;
    }
}
