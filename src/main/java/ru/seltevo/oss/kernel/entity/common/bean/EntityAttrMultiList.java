/*
 * A multi-list parameter value: the chosen directory values and custom values, plus a precomputed
 * display string. getTitle returns that string as given and does not derive it from the list.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение параметра-мультисписка: выбранные значения справочника и свои значения (код -1, у
 * сохранённых - отрицательный), и их общая строка.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class EntityAttrMultiList
    extends EntityAttr {

    private String title;
    private List<IdTitle> values = new ArrayList<>();

    public EntityAttrMultiList() {
    }

    public EntityAttrMultiList( int entityId, int entityAttrSpecId, String title, List<IdTitle> values ) {
        super( entityId, entityAttrSpecId );
        this.title = title;
        // The given list is stored itself, not copied, so later changes the caller makes to it
        // show through getValueList.
        this.values = values;
    }

    public List<IdTitle> getValueList() {
        return values;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
