package ru.seltevo.bgbilling.common.model;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент списка выбора: код, название и отметка.
 */
public class BGUListItem
    extends IdTitle {

    private boolean selected;

    public BGUListItem( int id, String title ) {
        super( id, title );
    }

    public BGUListItem( int id, String title, boolean selected ) {
        super( id, title );
        this.selected = selected;
    }

    /**
     * Элемент для справочного объекта: его код и название в интерфейсе.
     */
    public BGUListItem( IdTitle item ) {
        super( item.getId(), item.getGuiTitle() );
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected( boolean selected ) {
        this.selected = selected;
    }
}
