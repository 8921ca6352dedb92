/*
 * Serves one page of the values of a single tariff variable as table rows, with the newest period
 * first. getRows reads the variable code from the request parameters and settles the page: it uses
 * the request's page if its size is positive, otherwise page 1 of 1000 rows. It stores the total
 * row count on that page and then fetches only that page's rows. Each row carries the value's id,
 * the variable code, a formatted period and the value text.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Значения тарифной переменной tariffVarId по периодам, новые первыми, по страницам.
 */
public class TableTariffVarValues
    extends BGTableInfoBase {

    public TableTariffVarValues() {
        columns = new BGUTableColumn[] {
            BGUTableColumn.buildColumnTextCenter( "Период", "period" ).setWidth( 180 ),
            BGUTableColumn.buildColumnTextLeft( "Значение", "value" ).setMaxWidth( -1 ),
            BGUTableColumn.buildColumnId() };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception {
        int varId = Utils.parseInt( tableParams.get( "tariffVarId" ) );
        // A missing page, or one with size 0 or less, falls back to a single page of 1000 rows, so
        // the LIMIT below never gets a zero or negative size.
        page = tableParams.getPage() != null && tableParams.getPage().getPageSize() > 0 ? tableParams.getPage() : new Page( 1, 1000 );
        TariffDao dao = new TariffDao( getContext().getConnection() );
        // The count uses the same WHERE as the list and is set before it, so the page knows the
        // total even when the requested page is past the end.
        page.setRecordCount( dao.get( "SELECT COUNT(*) FROM tariff_var_value WHERE var_id=?", rs -> rs.getInt( 1 ), varId ) );
        // The offset is (pageIndex − 1) × pageSize, so page 3 of size 50 skips 100 rows and
        // returns up to 50. Sorting on id after date1 fixes the order of values that start on the
        // same date, so consecutive pages neither repeat nor skip them.
        return dao.list( "SELECT id, var_id, date1, date2, value FROM tariff_var_value WHERE var_id=? ORDER BY date1 DESC, id DESC LIMIT ?, ?",
                         rs -> new BGUTableRowData().addValue( "id", rs.getInt( 1 ) ).addValue( "tariffVarId", rs.getInt( 2 ) )
                             .addValue( "period", TimeUtils.formatPeriod( rs.getDate( 3 ), rs.getDate( 4 ) ) )
                             // null - значение из родительского тарифа
                             .addValue( "value", rs.getString( 5 ) != null ? rs.getString( 5 ) : "<знач. из родит. тарифа>" ),
                         varId, (page.getPageIndex() - 1) * page.getPageSize(), page.getPageSize() );
    }
}
