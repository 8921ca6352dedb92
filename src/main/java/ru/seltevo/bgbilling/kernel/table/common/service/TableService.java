package ru.seltevo.bgbilling.kernel.table.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

/**
 * Таблицы сервера (источники данных таблиц клиента) по имени.
 */
@WebService
public interface TableService {

    /**
     * Столбцы и строки таблицы name: её строит класс
     * ru.seltevo.bgbilling.kernel.table.server.table.Table&lt;name&gt;.
     */
    public BGUTableData tableData( String name, BGUTableParams params ) throws BGException;
}
