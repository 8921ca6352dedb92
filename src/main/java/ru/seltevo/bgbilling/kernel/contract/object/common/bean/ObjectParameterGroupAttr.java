/*
 * Describes one object parameter as exchanged with ContractObjectService: a type code, a comment
 * and a history flag beside IdTitle's id and title.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Параметр объектов договоров: тип (1 текст, 3 флаг, 4 список, 5 дата, 8 адрес), комментарий,
 * ведётся ли история.
 */
public class ObjectParameterGroupAttr
    extends IdTitle {

    private int type;
    /**
     * Defaults to an empty string rather than null.
     */
    private String comment = "";
    private boolean history;

    public int getType() {
        return type;
    }

    public void setType( int type ) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public boolean isHistory() {
        return history;
    }

    public void setHistory( boolean history ) {
        this.history = history;
    }
}
