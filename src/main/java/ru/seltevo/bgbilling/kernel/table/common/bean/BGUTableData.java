/*
 * Response bean for one source-table request. It holds columns, rows and a page, which is null
 * when the table has no pages.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Page;

/**
 * Ответ таблицы-источника: столбцы, строки и страница (с общим числом записей; null - таблица
 * без страниц).
 */
public class BGUTableData {

    /**
     * Both lists start empty rather than null. The setters replace the lists, not their contents.
     */
    private List<BGUTableColumn> columns = new ArrayList<>();
    private List<BGUTableRowData> rows = new ArrayList<>();
    private Page page;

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

    public Page getPage() {
        return page;
    }

    public void setPage( Page page ) {
        this.page = page;
    }
}
