package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Тип тарифной переменной: код, название, вид значения ("text" - строка, "list" - элемент
 * списка) и модули, для которых он есть (null - для любого).
 */
public enum TariffVarType {

    COST( "cost", "Стоимость", "text", null ),
    TEXT( "text", "Текст", "text", null ),
    STATUS( "status", "Статус договора", "list", null ),
    /**
     * The only type limited to named modules, here "ipn".
     */
    IP_CATEGORY( "ipCategory", "Категория IP-ресурсов", "list", new String[] { "ipn" } );

    private final String code;
    private final String title;
    private final String type;
    private final String[] moduleName;

    TariffVarType( String code, String title, String type, String[] moduleName ) {
        this.code = code;
        this.title = title;
        this.type = type;
        this.moduleName = moduleName;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String[] getModuleName() {
        return moduleName;
    }

    /**
     * Lists and combo boxes show the title rather than the enum name.
     */
    @Override
    public String toString() {
        return title;
    }
}
