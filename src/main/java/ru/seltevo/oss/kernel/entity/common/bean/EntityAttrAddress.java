/*
 * An address parameter value that links to a directory house and adds free-form details inside it,
 * plus a ready-made address string that serves as its title. The string fields start as empty text
 * rather than null, and the numeric parts start at 0.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Значение параметра-адреса: дом справочника (и его улица), квартира, комната, подъезд, этаж, комментарий и
 * адрес строкой (его составляет сервер).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class EntityAttrAddress
    extends EntityAttr {

    /**
     * Code of a row in address_house; the house's street is kept separately in streetId.
     */
    private int houseId;
    /** Улица дома, её заполняет сервер. */
    private int streetId;
    private String flat = "";
    private String room = "";
    /**
     * Entrance number; defaults to 0.
     */
    private int pod;
    private int floor;
    private String comment = "";
    /**
     * getTitle returns this as-is. It is not rebuilt from the other fields here, so changing
     * houseId or flat leaves it unchanged until it is set again.
     */
    private String address = "";

    public EntityAttrAddress() {
    }

    public EntityAttrAddress( int entityId, int entityAttrSpecId ) {
        super( entityId, entityAttrSpecId );
    }

    public int getHouseId() {
        return houseId;
    }

    public void setHouseId( int houseId ) {
        this.houseId = houseId;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId( int streetId ) {
        this.streetId = streetId;
    }

    public String getFlat() {
        return flat;
    }

    public void setFlat( String flat ) {
        this.flat = flat;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom( String room ) {
        this.room = room;
    }

    public int getPod() {
        return pod;
    }

    public void setPod( int pod ) {
        this.pod = pod;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor( int floor ) {
        this.floor = floor;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress( String address ) {
        this.address = address;
    }

    @Override
    public String getTitle() {
        return address;
    }
}
