package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Дом справочника адресов: улица, номер с дробью, район и квартал (0 - не заданы), почтовый
 * индекс, число квартир, комментарий.
 */
public class House
    extends Id {

    private int cityId;
    private City city;
    private int streetId;
    private int areaId;
    private int quarterId;
    private int house;
    /**
     * Text fields start empty, not null.
     */
    private String frac = "";
    private String postIndex = "";
    private int amount;
    private String comment = "";

    public House() {
    }

    /**
     * Разбирает запись дома вида "12", "12а", "12/1", "12 корп. 2": ведущие цифры - номер,
     * остальное без пробелов по краям - дробь. Без цифр в начале номер 0, а дробь - весь текст.
     *
     * @return { Integer номер, String дробь }
     */
    public static Object[] getHouseAndFrac( String text ) {
        // null and blank text both give {0, ""}.
        String value = text == null ? "" : text.trim();
        int pos = 0;
        // Stops at the first non-digit, leaving pos as the count of leading digits.
        while( pos < value.length() && Character.isDigit( value.charAt( pos ) ) ) {
            pos++;
        }
        // At most nine digits are parsed so the number fits an int: 999999999 is below 2147483647.
        int house = pos == 0 ? 0 : Integer.parseInt( value.substring( 0, Math.min( pos, 9 ) ) );
        // "12а" gives {12, "а"}, "12/1" gives {12, "/1"}, "12 корп. 2" gives {12, "корп. 2"}, and
        // "корп. 2" gives {0, "корп. 2"}.
        return new Object[] { house, value.substring( pos ).trim() };
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId( int cityId ) {
        this.cityId = cityId;
    }

    /**
     * Город дома, если сервер его заполнил, иначе null.
     */
    public City getCity() {
        return city;
    }

    public void setCity( City city ) {
        this.city = city;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId( int streetId ) {
        this.streetId = streetId;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId( int areaId ) {
        this.areaId = areaId;
    }

    public int getQuarterId() {
        return quarterId;
    }

    public void setQuarterId( int quarterId ) {
        this.quarterId = quarterId;
    }

    public int getHouse() {
        return house;
    }

    public void setHouse( int house ) {
        this.house = house;
    }

    public String getFrac() {
        return frac;
    }

    public void setFrac( String frac ) {
        this.frac = frac;
    }

    public String getPostIndex() {
        return postIndex;
    }

    public void setPostIndex( String postIndex ) {
        this.postIndex = postIndex;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount( int amount ) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }
}
