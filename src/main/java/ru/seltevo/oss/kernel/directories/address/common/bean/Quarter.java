/*
 * Holds a quarter with its city's code and, when loaded by AddressDao.cityItems, the City object
 * built from the same joined row.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Квартал справочника адресов: принадлежит городу.
 */
public class Quarter
    extends IdTitle {

    private int cityId;
    /**
     * Set together with cityId by AddressDao, so both describe the same city; it stays null when
     * cityId is set on its own.
     */
    private City city;

    public Quarter() {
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
