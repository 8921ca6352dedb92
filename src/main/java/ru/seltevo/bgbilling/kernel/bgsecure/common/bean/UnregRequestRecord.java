/*
 * A mutable bean for one request that no rights action covers, returned page by page by
 * RoleService.searchUnregRequestRecordList. Its module, service, operation and action fields
 * identify the request in the same terms as the keys RoleService.clearUnregRequestRecordList
 * accepts. The user, contract and time describe the last occurrence. The ints default to 0 and the
 * time to null until set.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;

/**
 * Запрос, который не покрывает ни одно действие прав: вызов сервиса (service, operation) или
 * XML-действие (action), модуль ("0" - ядро) и последний пользователь, договор и время.
 */
public class UnregRequestRecord {

    private String moduleId;
    private String moduleName;
    private String service;
    private String operation;
    private String action;
    /**
     * Both userId and contractId are 0 until set.
     */
    private int userId;
    private int contractId;
    private Date lastTime;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId( String moduleId ) {
        this.moduleId = moduleId;
    }

    /** Название модуля; у XML-действия - модуль запроса. */
    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName( String moduleName ) {
        this.moduleName = moduleName;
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

    public String getAction() {
        return action;
    }

    public void setAction( String action ) {
        this.action = action;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId( int userId ) {
        this.userId = userId;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime( Date lastTime ) {
        this.lastTime = lastTime;
    }
}
