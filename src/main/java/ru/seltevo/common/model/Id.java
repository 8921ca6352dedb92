package ru.seltevo.common.model;

import java.io.Serializable;

/**
 * Объект с целочисленным кодом.
 * <p>
 * Объекты равны при равных кодах, даже разных классов: так new Id().setId( 5 ) выбирает
 * в выпадающем списке элемент IdTitle с кодом 5.
 */
public class Id
    implements Serializable {

    /**
     * Stays 0 until setId is called.
     */
    private int id;

    public Id() {
    }

    public int getId() {
        return id;
    }

    public Id setId( int id ) {
        this.id = id;
        return this;
    }

    @Override
    public boolean equals( Object obj ) {
        // Compares codes only and ignores the class. hashCode uses the same code, so hashed sets
        // and maps agree.
        return obj instanceof Id other && other.getId() == getId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode( getId() );
    }
}
