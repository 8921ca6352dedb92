/*
 * Builds a server-side table of successful logons for one contract. getRows copies the page and
 * period from the table parameters into a SearchResult, has LogonManager fill it for the contract
 * id, and copies the resulting page back into the inherited field. Only ContractLogonOk items
 * become rows, each holding the logon time, remote IP, session id and password type under the
 * column keys.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.common.model.SearchResult;

public class TableWebStatLogOk extends BGTableInfoBase {
    public TableWebStatLogOk() {
        columns = new BGUTableColumn[]{
                BGUTableColumn.buildColumnDateTime("Дата и время","date"),
                BGUTableColumn.buildColumnTextCenter("IP адрес", "ip").setWidth(150),
                BGUTableColumn.buildColumnTextCenter("По паролю", "passwordType").setWidth(150),
                BGUTableColumn.buildColumnTextLeft("Код сессии", "sessionId").setMaxWidth(-1),
        };
    }

    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
        SearchResult<ContractLogonBase> searchResult = new SearchResult<>();
        searchResult.setPage(tableParams.getPage());
        searchResult.setPeriod(tableParams.getPeriod());
        new LogonManager(getContext().getConnection()).searchLogonOk(tableParams.getContractId(), searchResult);
        // Carries the paging state set by the search back to the caller of this table.
        page = searchResult.getPage();


        List<BGUTableRowData> rowDatas = new ArrayList<>();

        for (Object item : searchResult.getList()) {
            // Items of any other logon type in the result are skipped.
            if (item instanceof ContractLogonOk contractLogonOk) {
                BGUTableRowData rowData = new BGUTableRowData()
                        .addValue(getDateTime("date",contractLogonOk.getDateTime()))
                        .addValue("ip", contractLogonOk.getRemoteIP())
                        .addValue("sessionId", contractLogonOk.getSessionId())
                        .addValue("passwordType", contractLogonOk.getPasswordType());

                rowDatas.add(rowData);
            }
        }

        return rowDatas;
    }
}
