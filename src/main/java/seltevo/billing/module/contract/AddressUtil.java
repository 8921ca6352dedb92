package seltevo.billing.module.contract;

import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Разбор записи дома ("12", "12а", "12/1") на номер и дробь, как House.getHouseAndFrac.
 */
public final class AddressUtil {

    private AddressUtil() {
    }

    /**
     * Номер дома; 0, если запись не начинается с цифр.
     */
    public static int getHouse( String text ) {
        // Each method parses the text again, so getting both the number and the fraction parses it
        // twice.
        return (Integer)House.getHouseAndFrac( text )[0];
    }

    /**
     * Дробь дома: всё после номера, без пробелов по краям.
     */
    public static String getHouseFrac( String text ) {
        return (String)House.getHouseAndFrac( text )[1];
    }
}
