package ru.seltevo.bgbilling.kernel.table.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Столбец таблицы сервера: название, свойство строки, флажок ли это, ширины (-1 - не задана).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class BGUTableColumn {

    private String title;
    private String id;
    private boolean flag;
    private int width = -1;
    private int minWidth = -1;
    private int maxWidth = -1;

    public static BGUTableColumn buildColumnId() {
        return buildColumnTextLeft( "ID", "id" ).setWidth( 60 );
    }

    public static BGUTableColumn buildColumnTextLeft( String title, String id ) {
        BGUTableColumn column = new BGUTableColumn();
        column.title = title;
        column.id = id;
        return column;
    }

    public static BGUTableColumn buildColumnBoolean( String title, String id, int width ) {
        BGUTableColumn column = buildColumnTextLeft( title, id ).setWidth( width );
        column.flag = true;
        return column;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getWidth() {
        return width;
    }

    public BGUTableColumn setWidth( int width ) {
        this.width = width;
        return this;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public BGUTableColumn setMinWidth( int minWidth ) {
        this.minWidth = minWidth;
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public BGUTableColumn setMaxWidth( int maxWidth ) {
        this.maxWidth = maxWidth;
        return this;
    }
}
