/*
 * Bean for a tariff variable. Field access means XML binding reads the fields directly rather than
 * the getters. It holds the code, plan, parent-variable link, module, type, title and default
 * value. getTopId reads upId and has no field of its own, so it adds nothing to the transferred
 * data.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Тарифная переменная плана (moduleId 0 - любой модуль; defaultValue null - из родительского
 * тарифа, у списка - "код:название"; upId - переменная родительского тарифа).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class TariffVar {

    private int id;
    private int tariffPlanId;
    private int upId;
    private int moduleId;
    /**
     * Null until set.
     */
    private TariffVarType type;
    private String title = "";
    /**
     * Starts as an empty string, which differs from null.
     */
    private String defaultValue = "";

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getTariffPlanId() {
        return tariffPlanId;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters.
     */
    public TariffVar setTariffPlanId( int tariffPlanId ) {
        this.tariffPlanId = tariffPlanId;
        return this;
    }

    public int getUpId() {
        return upId;
    }

    public void setUpId( int upId ) {
        this.upId = upId;
    }

    /**
     * Переменная родительского тарифа (то же, что upId).
     */
    public int getTopId() {
        return upId;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId( int moduleId ) {
        this.moduleId = moduleId;
    }

    public TariffVarType getType() {
        return type;
    }

    public void setType( TariffVarType type ) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue( String defaultValue ) {
        this.defaultValue = defaultValue;
    }
}
