/*
 * Builds a server-side table of failed logons for one contract. getRows copies the page and period
 * from the table parameters into a SearchResult, has LogonManager fill it for the contract id, and
 * copies the resulting page back into the inherited field. Only ContractLogonError items become
 * rows; any other item in the result is skipped. The error column joins the code in brackets with
 * the request data, so code 3 with data "x" reads "[3] x".
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.LogonManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

public class TableWebStatLogError extends BGTableInfoBase {
    public TableWebStatLogError() {
        columns = new BGUTableColumn[]{
                BGUTableColumn.buildColumnDateTime("Дата и время","date"),
                BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(150),
                BGUTableColumn.buildColumnTextCenter("Логин", "login").setWidth(150),
                BGUTableColumn.buildColumnTextLeft("Ошибка", "errorCode").setMaxWidth(-1),
        };
    }

    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>();
        searchResult.setPage(tableParams.getPage());
        searchResult.setPeriod(tableParams.getPeriod());
        new LogonManager(getContext().getConnection()).searchLogonError(tableParams.getContractId(), searchResult);
        // Carries the paging state set by the search back to the caller of this table.
        page = searchResult.getPage();


        List<BGUTableRowData> rowDatas = new ArrayList<>();

        for (Object item : searchResult.getList()) {
            // The list is typed to the logon base class, so each item is checked and only error
            // entries are kept.
            if (item instanceof ContractLogonError contractLogonError) {
                BGUTableRowData rowData = new BGUTableRowData()
                        .addValue(getDateTime("date",contractLogonError.getDateTime()))
                        .addValue("ip", contractLogonError.getRemoteIP())
                        .addValue("login", contractLogonError.getLogin())
                        .addValue("errorCode", "[" + contractLogonError.getErrorCode() + "] " + contractLogonError.getRequestData());

                rowDatas.add(rowData);
            }
        }

        return rowDatas;
    }
}
