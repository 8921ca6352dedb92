/*
 * Describes a customer and the layout of its JSON data. Besides the plain bean with id, type,
 * title and contract count, it holds enums that map customer fields to JSON pointers and display
 * titles. Client editors read values by these pointers with optQuery and save them under the same
 * pointer, so a pointer here must match the server's document.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Клиент (контрагент) договоров: тип лица, название и число договоров, привязанных к нему сейчас.
 * Данные клиента - JSON-документ {"customer":{...}}; поля документа задаются указателями JSON
 * (Keys, CustomerFizDocument, CustomerContactType).
 */
public class Customer {

    /**
     * Тип клиента: физическое лицо ("f") или юридическое ("u").
     */
    public enum CustomerType {
        FIZ_CUSTOMER,
        JUR_CUSTOMER;

        /**
         * Тип по обозначению "f" или "u"; иное - null.
         */
        public static CustomerType defineType( String type ) {
            // Only the exact lowercase letters match. null, empty or any other text gives null,
            // because equals is called on the literal.
            return "f".equals( type ) ? FIZ_CUSTOMER : "u".equals( type ) ? JUR_CUSTOMER : null;
        }
    }

    /**
     * Поля клиента: указатель JSON и название.
     */
    public enum Keys {
        /**
         * Each constant pairs a JSON pointer inside the customer object with its display title.
         * The pointer serves both as the read path for optQuery and as the key passed when saving.
         */
        LAST_NAME( "/customer/last_name", "Фамилия" ),
        FIRST_NAME( "/customer/first_name", "Имя" ),
        MIDDLE_NAME( "/customer/middle_name", "Отчество" ),
        INN( "/customer/inn", "ИНН" ),
        GENDER( "/customer/gender", "Пол" ),
        BIRTHDAY( "/customer/birthday", "Дата рождения" ),
        TITLE( "/customer/title", "Наименование" ),
        KPP( "/customer/kpp", "КПП" ),
        OGRN( "/customer/ogrn", "ОГРН" ),
        ADDRESS_LEGAL( "/customer/address_legal", "Юридический адрес" ),
        ADDRESS_POSTAL( "/customer/address_postal", "Почтовый адрес" );

        private final String key;
        private final String description;

        Keys( String key, String description ) {
            this.key = key;
            this.description = description;
        }

        public String key() {
            return key;
        }

        public String description() {
            return description;
        }
    }

    /**
     * Документ физического лица: вид документа (DOCUMENT_TYPE - последняя часть указателя вида,
     * например "passport_rf") и поля каждого вида; type() - редактор поля: "list", "text" или
     * "date" (дата хранится как гггг-мм-дд).
     */
    public enum CustomerFizDocument {
        /**
         * A field of type list that holds which kind of document the customer has.
         */
        DOCUMENT_TYPE( "/customer/document/type", "Документ", "list" ),

        /**
         * Entries with an empty type are document kinds, not fields. Their pointer is the parent
         * of that kind's fields: for example, PASSPORT_RF sits at /customer/document/passport_rf,
         * and PASSPORT_RF_NUMBER at the same path plus /number.
         */
        PASSPORT_RF( "/customer/document/passport_rf", "Паспорт РФ", "" ),
        PASSPORT_RF_SERIAL( "/customer/document/passport_rf/serial", "Серия", "text" ),
        PASSPORT_RF_NUMBER( "/customer/document/passport_rf/number", "Номер", "text" ),
        PASSPORT_RF_CODE( "/customer/document/passport_rf/code", "Код подразделения", "text" ),
        PASSPORT_RF_WHO_GIVE( "/customer/document/passport_rf/who_give", "Кем выдан", "text" ),
        PASSPORT_RF_WHEN_GIVE( "/customer/document/passport_rf/when_give", "Дата выдачи", "date" ),
        PASSPORT_RF_ADDRESS( "/customer/document/passport_rf/address", "Адрес регистрации", "text" ),

        /**
         * The foreign passport and the residence permit each have an expiry field as well as an
         * issue date, both of type date.
         */
        PASSPORT_FOREIGN( "/customer/document/passport_foreign", "Паспорт иностранного гражданина", "" ),
        PASSPORT_FOREIGN_COUNTRY( "/customer/document/passport_foreign/country", "Страна", "text" ),
        PASSPORT_FOREIGN_NUMBER( "/customer/document/passport_foreign/number", "Номер", "text" ),
        PASSPORT_FOREIGN_WHO_GIVE( "/customer/document/passport_foreign/who_give", "Кем выдан", "text" ),
        PASSPORT_FOREIGN_WHEN_GIVE( "/customer/document/passport_foreign/when_give", "Дата выдачи", "date" ),
        PASSPORT_FOREIGN_WHEN_EXPIRE( "/customer/document/passport_foreign/when_expire", "Действителен до", "date" ),

        RESIDENCE_PERMIT( "/customer/document/residence_permit", "Вид на жительство", "" ),
        RESIDENCE_PERMIT_NUMBER( "/customer/document/residence_permit/number", "Номер", "text" ),
        RESIDENCE_PERMIT_WHO_GIVE( "/customer/document/residence_permit/who_give", "Кем выдан", "text" ),
        RESIDENCE_PERMIT_WHEN_GIVE( "/customer/document/residence_permit/when_give", "Дата выдачи", "date" ),
        RESIDENCE_PERMIT_WHEN_EXPIRE( "/customer/document/residence_permit/when_expire", "Действителен до", "date" ),

        /**
         * The identity card has no registration address or expiry field, only serial, number,
         * issuer and issue date.
         */
        IDENT_CARD( "/customer/document/ident_card", "Удостоверение личности", "" ),
        IDENT_CARD_SERIAL( "/customer/document/ident_card/serial", "Серия", "text" ),
        IDENT_CARD_NUMBER( "/customer/document/ident_card/number", "Номер", "text" ),
        IDENT_CARD_WHO_GIVE( "/customer/document/ident_card/who_give", "Кем выдано", "text" ),
        IDENT_CARD_WHEN_GIVE( "/customer/document/ident_card/when_give", "Дата выдачи", "date" );

        private final String key;
        private final String description;
        private final String type;

        CustomerFizDocument( String key, String description, String type ) {
            this.key = key;
            this.description = description;
            this.type = type;
        }

        public String key() {
            return key;
        }

        public String description() {
            return description;
        }

        public String type() {
            return type;
        }
    }

    /**
     * These bean fields are separate from the JSON document: id and type identify the customer,
     * and title is the display name.
     */
    private int id;
    private CustomerType type;
    private String title;
    /**
     * Set by whoever loads the customer; nothing in this class updates it when contracts are
     * linked or unlinked.
     */
    private int contractCount;

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public CustomerType getType() {
        return type;
    }

    public void setType( CustomerType type ) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public int getContractCount() {
        return contractCount;
    }

    public void setContractCount( int contractCount ) {
        this.contractCount = contractCount;
    }
}
