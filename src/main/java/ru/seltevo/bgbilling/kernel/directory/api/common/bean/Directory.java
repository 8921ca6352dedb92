package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Id;

/**
 * Справочник: загруженные элементы и поиск элемента по коду.
 */
public class Directory<T> {

    private final List<T> items;

    public Directory( List<T> items ) {
        this.items = items != null ? items : new ArrayList<>();
    }

    /**
     * Все элементы справочника.
     */
    public List<T> list() {
        return new ArrayList<>( items );
    }

    /**
     * Элемент с кодом id, либо null.
     */
    public T get( int id ) {
        for( T item : items ) {
            if( item instanceof Id && ((Id)item).getId() == id ) {
                return item;
            }
        }
        return null;
    }
}
