package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;

/**
 * Основа таблицы сервера: столбцы задаёт конструктор, строки - getRows по параметрам запроса.
 */
public abstract class BGTableInfoBase {

    protected BGUTableColumn[] columns;
    private Connection connection;

    public void init( Connection connection ) {
        this.connection = connection;
    }

    protected Connection getConnection() {
        return connection;
    }

    public BGUTableColumn[] getColumns() {
        return columns;
    }

    public abstract List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception;
}
