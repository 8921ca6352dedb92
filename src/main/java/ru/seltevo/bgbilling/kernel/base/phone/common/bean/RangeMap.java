/*
 * Holds a range group's id and title as a plain bean, filled by RangeMapDao.list and passed
 * through RangeMapService.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

/**
 * Группа диапазонов номеров.
 */
public class RangeMap {

    private int id;
    private String title;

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
}
