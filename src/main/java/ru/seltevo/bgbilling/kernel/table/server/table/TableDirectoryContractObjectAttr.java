/*
 * Source table that lists contract-object parameters, one row per parameter returned by
 * ContractObjectDao.paramList(false). It reads through the connection from its TableContext. Each
 * row has an id, title, type code, type label, comment and history flag. The type label comes from
 * TYPES, and all values except the type code are shown as columns.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

/**
 * Справочник параметров объектов договоров.
 */
public class TableDirectoryContractObjectAttr extends BGTableInfoBase {

    /**
     * Labels for the parameter type codes 1, 3, 4, 5 and 8. Any other code gets an empty label.
     */
    private static final Map<Integer, String> TYPES = Map.of( 1, "текст", 3, "флаг", 4, "список", 5, "дата", 8, "адрес" );

    public TableDirectoryContractObjectAttr() {
        // The column ids match the value names added in getRows. The "type" value has no column,
        // but it stays in each row, where lookups by name such as getSelectRow can read it.
        columns = new BGUTableColumn[] {
            BGUTableColumn.buildColumnId(),
            BGUTableColumn.buildColumnTextLeft( "Название", "title" ).setWidth( 250 ),
            BGUTableColumn.buildColumnTextLeft( "Тип", "typeTitle" ).setWidth( 100 ),
            BGUTableColumn.buildColumnTextLeft( "Комментарий", "comment" ),
            BGUTableColumn.buildColumnBoolean( "История", "history", 80 ),
        };
    }

    @Override
    public List<BGUTableRowData> getRows( BGUTableParams tableParams, int moduleId ) throws Exception {
        List<BGUTableRowData> rows = new ArrayList<>();
        for( ObjectParameterGroupAttr param : new ContractObjectDao( getContext().getConnection() ).paramList( false ) ) {
            // The label is looked up by the numeric type; for example, code 4 shows "список".
            rows.add( new BGUTableRowData().addValue( "id", param.getId() ).addValue( "title", param.getTitle() )
                .addValue( "type", param.getType() ).addValue( "typeTitle", TYPES.getOrDefault( param.getType(), "" ) )
                .addValue( "comment", param.getComment() ).addValue( "history", param.isHistory() ) );
        }
        return rows;
    }
}
