/*
 * A text parameter value; the stored string is both the value and its display title, and it is
 * null after the no-argument constructor.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Значение параметра-текста (а также флага и даты - в их строковом виде).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class EntityAttrText
    extends EntityAttr {

    private String value;

    public EntityAttrText() {
    }

    public EntityAttrText( int entityId, int entityAttrSpecId, String value ) {
        super( entityId, entityAttrSpecId );
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getTitle() {
        return value;
    }
}
