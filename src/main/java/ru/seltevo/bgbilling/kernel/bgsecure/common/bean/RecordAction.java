/*
 * A mutable bean for one action captured during a recording. equals and hashCode use only the
 * module and the action code. In a hash set such as RequestRecordLog's actions, two captures of
 * the same action with different descriptions, services or operations therefore count as one, and
 * the first one added is kept. The no-argument constructor and setters allow bean-style filling.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Objects;

/**
 * Действие, выполненное пользователем во время записи: модуль ("0" - ядро, "pN" - плагин N,
 * иначе код экземпляра модуля), код действия, его название, сервис и операция. Действия равны
 * при равных модуле и коде.
 */
public class RecordAction {

    private String moduleId;
    private int actionId;
    private String description;
    private String service;
    private String operation;

    public RecordAction() {
    }

    public RecordAction( String moduleId, int actionId, String description, String service, String operation ) {
        this.moduleId = moduleId;
        this.actionId = actionId;
        this.description = description;
        this.service = service;
        this.operation = operation;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId( String moduleId ) {
        this.moduleId = moduleId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId( int actionId ) {
        this.actionId = actionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public String getService() {
        return service;
    }

    public void setService( String service ) {
        this.service = service;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation( String operation ) {
        this.operation = operation;
    }

    @Override
    public boolean equals( Object obj ) {
        // moduleId is compared with Objects.equals, so two actions with null modules and the same
        // code are equal. For example, ("0", 5, "a", ...) equals ("0", 5, "b", ...).
        return obj instanceof RecordAction other && Objects.equals( moduleId, other.moduleId ) && actionId == other.actionId;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields as equals, so equal actions get equal hashes.
        // Changing moduleId or actionId after the action is added to a hash set makes it
        // impossible to find there.
        return Objects.hash( moduleId, actionId );
    }
}
