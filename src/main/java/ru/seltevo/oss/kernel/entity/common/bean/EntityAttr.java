/*
 * Base class for entity parameter values: it stores the entity and parameter codes, while each
 * subclass holds the typed value and supplies getTitle. @XmlSeeAlso names the five subclasses so
 * JAXB can handle them when a value travels as EntityAttr. Field access means the private fields
 * are serialized, not the getters.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * Значение параметра сущности (договора, объекта): код сущности и код параметра; значение
 * держат наследники по типу параметра.
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlSeeAlso( { EntityAttrText.class, EntityAttrAddress.class, EntityAttrEmail.class, EntityAttrList.class, EntityAttrMultiList.class } )
public abstract class EntityAttr {

    private int entityId;
    private int entityAttrSpecId;

    // No-argument constructor for binding; both codes are left at 0.
    protected EntityAttr() {
    }

    protected EntityAttr( int entityId, int entityAttrSpecId ) {
        this.entityId = entityId;
        this.entityAttrSpecId = entityAttrSpecId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId( int entityId ) {
        this.entityId = entityId;
    }

    /**
     * Код параметра.
     */
    public int getEntityAttrSpecId() {
        return entityAttrSpecId;
    }

    public void setEntityAttrSpecId( int entityAttrSpecId ) {
        this.entityAttrSpecId = entityAttrSpecId;
    }

    /**
     * Значение строкой для показа.
     */
    public abstract String getTitle();
}
