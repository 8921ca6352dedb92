/*
 * Holds one geographic code node: its code, destination name and id, the start and end levels it
 * covers, and its child nodes. Values are assigned through setters, and addChild appends children
 * to a final list kept in insertion order.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева географических кодов: код, направление и уровни номера, к которым он относится.
 */
public class GeographicCode {

    private String code;
    private String destination;
    private int destinationId;
    private int startLevel;
    private int endLevel;
    /**
     * Never null, so addChild needs no prior setup.
     */
    private final List<GeographicCode> children = new ArrayList<>();

    public void setCode( String code ) {
        this.code = code;
    }

    public void setDestination( String destination ) {
        this.destination = destination;
    }

    public void setDestinationId( int destinationId ) {
        this.destinationId = destinationId;
    }

    public void setStartLevel( int startLevel ) {
        this.startLevel = startLevel;
    }

    public void setEndLevel( int endLevel ) {
        this.endLevel = endLevel;
    }

    public void addChild( GeographicCode child ) {
        children.add( child );
    }
}
