/*
 * Plain holder of four strings for one module entity tied to an object. The period is kept as
 * ready text rather than as dates, and no field is checked or given a default.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

/**
 * Сущность модуля, привязанная к объекту договора: название, данные, период строкой и комментарий.
 */
public class ModuleEntity {

    private String name;
    private String data;
    private String period;
    private String comment;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData( String data ) {
        this.data = data;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod( String period ) {
        this.period = period;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }
}
