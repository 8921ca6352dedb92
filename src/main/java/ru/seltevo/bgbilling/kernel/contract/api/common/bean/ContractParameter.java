/*
 * Display data for one contract parameter. getTypeName turns the numeric type code into a readable
 * name.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import jakarta.xml.bind.annotation.XmlTransient;

import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Параметр договора для показа: код, название, тип (код EntitySpecAttrType) и значение строкой
 * (пустая - не задано).
 */
public class ContractParameter {

    private int id;
    private String title;
    private int type;
    /**
     * Starts as "", so an unset value reads as empty rather than null, unless setValue(null) is
     * called.
     */
    private String value = "";

    public ContractParameter() {
    }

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

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * Название типа параметра.
     */
    @XmlTransient
    public String getTypeName() {
        // XmlTransient keeps this derived name out of the XML mapping. An unknown code falls back
        // to the number itself: a type of 42 with no matching constant gives "42".
        EntitySpecAttrType attrType = EntitySpecAttrType.fromCode( type );
        return attrType == null ? String.valueOf( type ) : attrType.getTitle();
    }
}
