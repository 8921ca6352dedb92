/*
 * Represents one node of a cost-map prefix tree with its code, cost, destination and child nodes.
 * Children are held in a final list that addChild appends to and getChildren exposes directly.
 * findCodePath walks that list to find the chain of prefixes that match a number.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева префиксов карты цен: префикс code с ценой; потомки - более длинные префиксы,
 * начинающиеся с него.
 */
public class CostMapItem {

    private int id;
    private String code;
    private String title;
    private BigDecimal cost;
    private String destination;
    private int destinationId;
    /**
     * Created once and never replaced, so getChildren and addChild always work on the same list,
     * in insertion order.
     */
    private final List<CostMapItem> children = new ArrayList<>();

    public void setId( int id ) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode( String code ) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost( BigDecimal cost ) {
        this.cost = cost;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination( String destination ) {
        this.destination = destination;
    }

    public void setDestinationId( int destinationId ) {
        this.destinationId = destinationId;
    }

    public List<CostMapItem> getChildren() {
        return children;
    }

    public void addChild( CostMapItem child ) {
        children.add( child );
    }

    /**
     * Путь от этого узла вниз по узлам, префиксы которых - начало номера number; последний узел
     * пути - самый длинный подходящий префикс. Сам узел входит в путь всегда.
     */
    public CostMapItem[] findCodePath( String number ) {
        List<CostMapItem> path = new ArrayList<>();
        // A null number is treated as empty, which matches no child, so the path is then just this
        // node.
        String value = number == null ? "" : number.trim();
        CostMapItem node = this;
        while( node != null ) {
            path.add( node );
            CostMapItem next = null;
            // Takes the first child in list order whose non-empty code is a prefix of the whole
            // number; for 74951234 under a child 7 that has a child 7495, the path is this node,
            // 7, 7495.
            for( CostMapItem child : node.children ) {
                if( child.code != null && !child.code.isEmpty() && value.startsWith( child.code ) ) {
                    next = child;
                    break;
                }
            }
            node = next;
        }
        return path.toArray( new CostMapItem[0] );
    }
}
