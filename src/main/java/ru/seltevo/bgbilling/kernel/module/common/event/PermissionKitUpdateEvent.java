/*
 * Immutable message carrying a kit id, a module id and whether the kit was updated or deleted. All
 * three are fixed in the constructor and only read afterwards.
 */
package ru.seltevo.bgbilling.kernel.module.common.event;

/**
 * Набор разрешений изменён или удалён; публикуется через EventBus клиента.
 */
public class PermissionKitUpdateEvent {

    public enum EventType {
        UPDATE, DELETE
    }

    private final int kitId;
    private final int moduleId;
    private final EventType type;

    public PermissionKitUpdateEvent( int kitId, int moduleId, EventType type ) {
        this.kitId = kitId;
        this.moduleId = moduleId;
        this.type = type;
    }

    public int getKitId() {
        return kitId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public EventType getType() {
        return type;
    }
}
