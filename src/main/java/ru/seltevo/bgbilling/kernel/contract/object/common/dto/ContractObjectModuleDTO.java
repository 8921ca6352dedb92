/*
 * Carries one module entry of an object from the service to the client: which module it is, its
 * title, its client package, and the entities bound to the object. No field has a default, so
 * moduleEntities stays null until it is set.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.dto;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;

/**
 * Модуль объекта договора: имя и код экземпляра модуля, его название, пакет клиента модуля и
 * сущности модуля, привязанные к объекту.
 */
public class ContractObjectModuleDTO {

    private String module;
    private int moduleId;
    private String title;
    private String clientPackage;
    /**
     * The getter returns the held list itself, not a copy.
     */
    private List<ModuleEntity> moduleEntities;

    public String getModule() {
        return module;
    }

    public void setModule( String module ) {
        this.module = module;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId( int moduleId ) {
        this.moduleId = moduleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getClientPackage() {
        return clientPackage;
    }

    public void setClientPackage( String clientPackage ) {
        this.clientPackage = clientPackage;
    }

    public List<ModuleEntity> getModuleEntities() {
        return moduleEntities;
    }

    public void setModuleEntities( List<ModuleEntity> moduleEntities ) {
        this.moduleEntities = moduleEntities;
    }
}
