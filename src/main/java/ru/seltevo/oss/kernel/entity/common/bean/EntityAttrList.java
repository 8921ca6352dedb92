package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Значение параметра-списка: код значения справочника (0 - своё значение customValue, -1 - не
 * указано) и его название.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class EntityAttrList
    extends EntityAttr {

    private int value;
    private String title;
    /**
     * Starts as "", so value 0 with no custom text shows empty.
     */
    private String customValue = "";

    public EntityAttrList() {
    }

    public EntityAttrList( int entityId, int entityAttrSpecId, int value, String title ) {
        super( entityId, entityAttrSpecId );
        this.value = value;
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue( String customValue ) {
        this.customValue = customValue;
    }

    /**
     * Название значения справочника, а для своего значения - его текст.
     */
    @Override
    public String getTitle() {
        // Only value 0 uses customValue. Directory codes and -1 both show title, which the no-arg
        // constructor leaves null.
        return value == 0 ? customValue : title;
    }
}
