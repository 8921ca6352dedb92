package ru.seltevo.bgbilling.kernel.table.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

/**
 * Таблицы-источники: строки таблиц, которые составляет сервер (классы
 * ru.seltevo.bgbilling.kernel.table.server.table.Table&lt;имя&gt;).
 */
@WebService
public interface TableService {

    /**
     * Столбцы и строки таблицы name по параметрам params для модуля запроса.
     */
    public BGUTableData tableData( String name, BGUTableParams params ) throws BGException;
}
