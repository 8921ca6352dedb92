/*
 * Names each key that may appear in a mode's "key=value" data and gives it a display title; week,
 * month and auto modes each have a day or limit key plus a sum key.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Параметры режимов автоплатежа (строки "ключ=значение" данных режима).
 */
public enum AutopaymentModeParameter {

    WEEK_DAY( "autopayment.mode.week.day", "День недели (1 - понедельник)" ),
    WEEK_SUM( "autopayment.mode.week.sum", "Сумма" ),
    MONTH_DAY( "autopayment.mode.month.day", "День месяца" ),
    MONTH_SUM( "autopayment.mode.month.sum", "Сумма" ),
    AUTO_LIMIT( "autopayment.mode.auto.limit", "Порог баланса" ),
    AUTO_SUM( "autopayment.mode.auto.sum", "Сумма" );

    /**
     * The full dotted key matched as typed in the mode data.
     */
    private final String key;
    private final String title;

    private AutopaymentModeParameter( String key, String title ) {
        this.key = key;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Параметр по полному ключу, например autopayment.mode.week.day; неизвестный ключ - null.
     */
    public static AutopaymentModeParameter getAutopaymentModeParameterByKey( String key ) {
        // Exact, case-sensitive match; a null key matches nothing and so gives null.
        for( AutopaymentModeParameter parameter : values() ) {
            if( parameter.key.equals( key ) ) {
                return parameter;
            }
        }
        return null;
    }
}
