/*
 * A mutable bean for one extended action. It holds its id and title, the component, the base
 * action's code, service and operation, and the condition text. ActionExpressionDao.read fills it
 * from a row, and it travels through RoleService. An id of 0 or less marks an unsaved action: the
 * DAO's update then inserts it and writes the generated id back into this object.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

/**
 * Расширенное действие: базовое действие компонента с условием.
 */
public class ActionExpressionData {

    /**
     * An id of 0 or less means new. ActionExpressionDao.update inserts the action and stores the
     * generated key here.
     */
    private int id;
    private String title;
    private String componentId;
    private int serviceId;
    private String serviceName;
    /**
     * ActionExpressionDao stores a null service name, operation or condition as an empty string,
     * so after a save and reload these fields come back as "" rather than null.
     */
    private String serviceOperation;
    private String serviceExpression;

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /** Компонент: "kernel", название модуля или плагина. */
    public String getComponentId() {
        return componentId;
    }

    public void setComponentId( String componentId ) {
        this.componentId = componentId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId( int serviceId ) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName( String serviceName ) {
        this.serviceName = serviceName;
    }

    public String getServiceOperation() {
        return serviceOperation;
    }

    public void setServiceOperation( String serviceOperation ) {
        this.serviceOperation = serviceOperation;
    }

    /** Условие. */
    public String getServiceExpression() {
        return serviceExpression;
    }

    public void setServiceExpression( String serviceExpression ) {
        this.serviceExpression = serviceExpression;
    }

    @Override
    public String toString() {
        // Display text is the title, which is null until set.
        return title;
    }
}
