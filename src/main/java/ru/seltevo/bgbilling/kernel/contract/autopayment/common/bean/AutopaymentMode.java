/*
 * Autopayment modes with the numeric code stored for a contract and a display title.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Режим автоплатежа договора.
 */
public enum AutopaymentMode {

    OFF( 0, "выключен" ),
    WEEK( 1, "еженедельный" ),
    MONTH( 2, "ежемесячный" ),
    AUTO( 3, "автоматический" );

    /**
     * The value stored in the mode column, which fromCode maps back to a constant.
     */
    private final int code;
    private final String title;

    private AutopaymentMode( int code, String title ) {
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    /**
     * Режим по коду; неизвестный код - OFF.
     */
    public static AutopaymentMode fromCode( int code ) {
        // Linear search over the four constants.
        for( AutopaymentMode mode : values() ) {
            if( mode.code == code ) {
                return mode;
            }
        }
        return OFF;
    }

    @Override
    public String toString() {
        // Gives the title, so lists and combo boxes show the readable name.
        return title;
    }
}
