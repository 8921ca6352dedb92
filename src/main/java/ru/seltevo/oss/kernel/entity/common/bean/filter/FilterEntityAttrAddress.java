/*
 * A search condition on address parameters. It has no setters: the full constructor sets every
 * field, and the no-argument one leaves the codes and numbers at 0, the spec set empty, and frac,
 * flat and room null. Callers must therefore treat null the same as an empty string for these
 * three fields.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.HashSet;
import java.util.Set;

/**
 * Условие поиска сущностей по параметру-адресу: параметры (пустой набор - любой
 * параметр-адрес), город, улица, дом (код, либо номер и дробь), подъезд, квартира, комната.
 * Код 0, номер 0 и пустая строка - условие не задано.
 */
public class FilterEntityAttrAddress {

    /**
     * Empty by default. The full constructor stores the caller's set itself, and the getter
     * returns that same set, so changes made through either show here.
     */
    private Set<Integer> entityAttrSpecIds = new HashSet<>();
    private int cityId;
    private int streetId;
    /**
     * houseId and the house/frac pair are the two ways of picking a house; each is 0 when unused.
     */
    private int houseId;
    private int house;
    /**
     * Null after the no-argument constructor.
     */
    private String frac;
    private int pod;
    private String flat;
    private String room;

    public FilterEntityAttrAddress() {
    }

    public FilterEntityAttrAddress( Set<Integer> entityAttrSpecIds, int cityId, int streetId, int houseId, int house, String frac,
                                    int pod, String flat, String room ) {
        this.entityAttrSpecIds = entityAttrSpecIds;
        this.cityId = cityId;
        this.streetId = streetId;
        this.houseId = houseId;
        this.house = house;
        this.frac = frac;
        this.pod = pod;
        this.flat = flat;
        this.room = room;
    }

    public Set<Integer> getEntityAttrSpecIds() {
        return entityAttrSpecIds;
    }

    public int getCityId() {
        return cityId;
    }

    public int getStreetId() {
        return streetId;
    }

    public int getHouseId() {
        return houseId;
    }

    public int getHouse() {
        return house;
    }

    public String getFrac() {
        return frac;
    }

    public int getPod() {
        return pod;
    }

    public String getFlat() {
        return flat;
    }

    public String getRoom() {
        return room;
    }
}
