/*
 * Mutable row of the phone table: a number and a free-text comment, changed in place through the
 * setters as cells are edited.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

/**
 * Строка таблицы телефонов: номер и комментарий.
 */
public class ParamPhoneData {

    private String phone;
    private String comment;

    /**
     * Values are stored as given, with no check; null is kept.
     */
    public ParamPhoneData( String phone, String comment ) {
        this.phone = phone;
        this.comment = comment;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone( String phone ) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }
}
