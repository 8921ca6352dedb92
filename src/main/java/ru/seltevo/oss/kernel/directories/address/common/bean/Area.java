/*
 * A district entry in the address directory: an IdTitle that also carries the code of its city
 * and, optionally, the City object.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Район справочника адресов: принадлежит городу.
 */
public class Area
    extends IdTitle {

    /**
     * cityId and city are set separately; nothing here keeps them consistent.
     */
    private int cityId;
    private City city;

    public Area() {
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId( int cityId ) {
        this.cityId = cityId;
    }

    public City getCity() {
        return city;
    }

    public void setCity( City city ) {
        this.city = city;
    }
}
