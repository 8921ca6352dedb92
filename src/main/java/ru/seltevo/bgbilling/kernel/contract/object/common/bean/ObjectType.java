/*
 * Describes one object type beside IdTitle's id and title. The text fields default to empty
 * strings and the module list to an empty mutable list, so these fields start non-null. The
 * new-object dialog uses the type's id and title.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип объекта договора: макрос названия, комментарий, скрытость и модули объектов типа.
 */
public class ObjectType
    extends IdTitle {

    private String nameMakros = "";
    private String comment = "";
    private boolean hidden;
    /**
     * The getter returns the held list itself, so changes made through it change this type.
     */
    private List<Integer> moduleList = new ArrayList<>();

    public String getNameMakros() {
        return nameMakros;
    }

    public void setNameMakros( String nameMakros ) {
        this.nameMakros = nameMakros;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden( boolean hidden ) {
        this.hidden = hidden;
    }

    public List<Integer> getModuleList() {
        return moduleList;
    }

    public void setModuleList( List<Integer> moduleList ) {
        this.moduleList = moduleList;
    }
}
