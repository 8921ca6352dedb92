/*
 * Column description sent between server and client, serialized through its fields. The private
 * constructor is used only by the factories, which fix the type and alignment. The width setters
 * return this, so a call such as buildColumnTextLeft(...).setWidth(250) builds the column in one
 * expression. The string constants are the values that type and align take.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Столбец таблицы-источника: код id (имя значения в строке), заголовок, вид (text, boolean,
 * datetime), выравнивание (left, center) и ширины. width 0 - ширина по умолчанию; maxWidth 0 -
 * столбец постоянной ширины width, -1 - без ограничения (забирает остаток ширины таблицы).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class BGUTableColumn {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_DATETIME = "datetime";

    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";

    private String id;
    private String title;
    /**
     * The defaults text and left apply to columns created with the no-argument constructor.
     */
    private String type = TYPE_TEXT;
    private String align = ALIGN_LEFT;
    private int width;
    private int minWidth;
    private int maxWidth;

    /**
     * The no-argument constructor is used when a column is unmarshalled from XML; the factories
     * below call the private constructor instead.
     */
    public BGUTableColumn() {
    }

    private BGUTableColumn( String title, String id, String type, String align, int width ) {
        this.title = title;
        this.id = id;
        this.type = type;
        this.align = align;
        this.width = width;
    }

    public static BGUTableColumn buildColumnBoolean( String title, String id, int width ) {
        return new BGUTableColumn( title, id, TYPE_BOOLEAN, ALIGN_CENTER, width );
    }

    public static BGUTableColumn buildColumnTextCenter( String title, String id ) {
        // Width 0 keeps the default width, as does the left-aligned factory below.
        return new BGUTableColumn( title, id, TYPE_TEXT, ALIGN_CENTER, 0 );
    }

    public static BGUTableColumn buildColumnTextLeft( String title, String id ) {
        return new BGUTableColumn( title, id, TYPE_TEXT, ALIGN_LEFT, 0 );
    }

    /**
     * Дата и время "дд.мм.гггг чч:мм:сс".
     */
    public static BGUTableColumn buildColumnDateTime( String title, String id ) {
        // Fixed type, centred alignment and a width of 150.
        return new BGUTableColumn( title, id, TYPE_DATETIME, ALIGN_CENTER, 150 );
    }

    /**
     * Код записи: столбец "ID" значения id.
     */
    public static BGUTableColumn buildColumnId() {
        // This column reads the row value named "id", is titled "ID" and is 60 wide.
        return new BGUTableColumn( "ID", "id", TYPE_TEXT, ALIGN_CENTER, 60 );
    }

    /**
     * Each width setter returns this, so the setters can be chained after a factory call.
     */
    public BGUTableColumn setWidth( int width ) {
        this.width = width;
        return this;
    }

    public BGUTableColumn setMinWidth( int minWidth ) {
        this.minWidth = minWidth;
        return this;
    }

    public BGUTableColumn setMaxWidth( int maxWidth ) {
        this.maxWidth = maxWidth;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getAlign() {
        return align;
    }

    public int getWidth() {
        return width;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }
}
