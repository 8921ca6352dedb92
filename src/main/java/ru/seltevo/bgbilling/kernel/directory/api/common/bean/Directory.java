package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Справочник: все объекты одного типа, полученные с сервера, с поиском по коду (getId()).
 */
public class Directory<T> {

    private final List<T> list;

    public Directory( List<T> list ) {
        // A null list becomes an empty directory.
        this.list = list == null ? new ArrayList<>() : list;
    }

    /**
     * Объекты справочника в порядке сервера.
     */
    public List<T> list() {
        // A copy is returned, so callers cannot change the directory's contents.
        return new ArrayList<>( list );
    }

    /**
     * Объект с кодом id, либо null.
     */
    public T get( int id ) {
        // This is a linear scan that calls getId by reflection on each item. With duplicate ids,
        // the first item in list order wins.
        for( T item : list ) {
            if( idOf( item ) == id ) {
                return item;
            }
        }
        return null;
    }

    private static int idOf( Object item ) {
        try {
            Method method = item.getClass().getMethod( "getId" );
            // getId may return any Number, such as int or long. Its value is narrowed to int
            // before comparing.
            return ((Number)method.invoke( item )).intValue();
        }
        catch( ReflectiveOperationException e ) {
            throw new IllegalArgumentException( "У объекта справочника " + item.getClass().getName() + " нет getId()", e );
        }
    }
}
