package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.List;

/**
 * Таблица сервера: столбцы и строки.
 */
public class BGUTableData {

    private List<BGUTableColumn> columns;
    private List<BGUTableRowData> rows;

    public List<BGUTableColumn> getColumns() {
        return columns;
    }

    public void setColumns( List<BGUTableColumn> columns ) {
        this.columns = columns;
    }

    public List<BGUTableRowData> getRows() {
        return rows;
    }

    public void setRows( List<BGUTableRowData> rows ) {
        this.rows = rows;
    }
}
