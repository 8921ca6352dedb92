/*
 * A mutable node of an action tree. Its no-argument constructor and setters let it be filled
 * bean-style, as RoleService.actionDataRoot returns it. The child list stays null until addChild
 * first creates it, so a leaf added only through the four-argument constructor reports null
 * children. toString returns the title, so a tree or list control displays the node by its title.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева действий компонента (ядра, модуля или плагина). У группы serviceId 0; у действия -
 * его код, сервис и операция (у XML-действия - модуль и действие запроса).
 */
public class ActionData {

    private int serviceId;
    private String title;
    private String serviceName;
    private String serviceOperation;
    private List<ActionData> children;

    /**
     * The no-argument constructor is needed for bean-style creation before the setters fill the
     * fields.
     */
    public ActionData() {
    }

    public ActionData( int serviceId, String title, String serviceName, String serviceOperation ) {
        this.serviceId = serviceId;
        this.title = title;
        this.serviceName = serviceName;
        this.serviceOperation = serviceOperation;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId( int serviceId ) {
        this.serviceId = serviceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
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

    /** Дочерние узлы; у действия - null. */
    public List<ActionData> getChildren() {
        return children;
    }

    /**
     * Stores the given list itself. Later addChild calls append to the caller's list, and passing
     * null turns the node back into a leaf until the next addChild.
     */
    public void setChildren( List<ActionData> children ) {
        this.children = children;
    }

    /**
     * Добавляет дочерний узел и возвращает его.
     */
    public ActionData addChild( ActionData child ) {
        // The list is created only on the first child, so nodes never given a child keep null as
        // their marker.
        if( children == null ) {
            children = new ArrayList<>();
        }
        children.add( child );
        return child;
    }

    @Override
    public String toString() {
        // Returns the title as set, or null when none was given.
        return title;
    }
}
