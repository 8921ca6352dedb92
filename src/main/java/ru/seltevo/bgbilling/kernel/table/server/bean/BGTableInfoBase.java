/*
 * Base class for server-side source tables. A subclass fills columns in its constructor and builds
 * its rows in getRows. If the table is paged, the subclass sets page while building rows, which is
 * why TableServiceImpl reads the page only afterwards. init must be called before getRows, because
 * getContext returns null until then.
 */
package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

/**
 * Основа таблицы-источника: конструктор задаёт столбцы columns, getRows составляет строки и,
 * если таблица по страницам, ставит page.
 */
public abstract class BGTableInfoBase {

    /**
     * Starts as an empty array, so a table that sets no columns reports none.
     */
    protected BGUTableColumn[] columns = new BGUTableColumn[0];
    /**
     * Stays null for a table without pages.
     */
    protected Page page;
    /**
     * Set by init. Subclasses get the connection and user from it inside getRows.
     */
    private TableContext context;

    public void init( TableContext context ) {
        this.context = context;
    }

    public TableContext getContext() {
        return context;
    }

    public BGUTableColumn[] getColumns() {
        return columns;
    }

    public Page getPage() {
        return page;
    }

    public abstract List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception;

    /**
     * Значение столбца даты и времени: "дд.мм.гггг чч:мм:сс", null - пустое.
     */
    protected BGUTableRowValue getDateTime( String name, Date value ) {
        // The name is kept as given, and the date is formatted as day, month, year, then a 24-hour
        // time.
        return new BGUTableRowValue( name, TimeUtils.format( value, "dd.MM.yyyy HH:mm:ss" ) );
    }
}
