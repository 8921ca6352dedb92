/*
 * Parameter types, each with a numeric code and a Russian display title. fromCode maps a stored
 * code back to its type by a linear scan and returns null for any code outside 1 to 7, for example
 * 0 or 8.
 */
package ru.seltevo.oss.kernel.entity.common.bean.enums;

/**
 * Тип параметра сущности; код - номер типа в таблицах значений contract_parameter_type_&lt;код&gt;.
 */
public enum EntitySpecAttrType {

    TEXT( 1, "текст" ),
    ADDRESS( 2, "адрес" ),
    BOOLEAN( 3, "флаг" ),
    LIST( 4, "список" ),
    DATE( 5, "дата" ),
    EMAIL( 6, "e-mail" ),
    MULTI_LIST( 7, "мультисписок" );

    private final int code;
    private final String title;

    EntitySpecAttrType( int code, String title ) {
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Тип с кодом code, либо null.
     */
    public static EntitySpecAttrType fromCode( int code ) {
        // The codes are unique, so at most one constant can match.
        for( EntitySpecAttrType type : values() ) {
            if( type.code == code ) {
                return type;
            }
        }
        return null;
    }
}
