/*
 * Builds the rows of a server-side table of tariff variables for one tariff plan; its columns are
 * fixed in the constructor. getRows reads tariffPlanId from the table parameters and loads that
 * plan's variables from TariffService. It also loads the module list from ModuleService to resolve
 * module titles. Each row holds display values for the columns, together with raw keys that have
 * no column: upId, moduleId, type and defaultValue.
 */
package ru.seltevo.bgbilling.kernel.table.server.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;

public class TableTariffVars extends BGTableInfoBase {
    public TableTariffVars() {
        columns = new BGUTableColumn[]{
                BGUTableColumn.buildColumnBoolean("Наслед.", "child", 80),
                BGUTableColumn.buildColumnTextCenter("Модуль", "moduleName").setWidth(200),
                BGUTableColumn.buildColumnTextCenter("Тип", "typeTitle").setWidth(200),
                BGUTableColumn.buildColumnTextLeft("Название", "title").setMinWidth(150).setMaxWidth(-1),
                BGUTableColumn.buildColumnTextLeft("Значение по умолчанию", "value").setMinWidth(150).setMaxWidth(-1),
                BGUTableColumn.buildColumnId(),
        };
    }

    @Override
    public List<BGUTableRowData> getRows(BGUTableParams tableParams, int moduleId) throws Exception {
        // The plan id comes from the "tariffPlanId" table parameter and is passed as a one-element
        // list.
        int tariffPlanId = Utils.parseInt(tableParams.get("tariffPlanId"));
        List<TariffVar> tariffVars = getContext().getService(TariffService.class, 0).tariffVars(null, Arrays.asList(tariffPlanId));
        List<BGModule> modules = getContext().getService(ModuleService.class, 0).moduleList();

        List<BGUTableRowData> rowDatas = new ArrayList<>();
        for (TariffVar tariffVar : tariffVars) {
            String value = tariffVar.getDefaultValue();
            // An inherited variable (upId above zero) with an empty default shows a placeholder
            // instead of a blank cell.
            if (tariffVar.getUpId() > 0 && value.isEmpty()){
                value = "<знач. из родит. тарифа>";
            }
            // For "list" variables, a value such as "5:Red" becomes "Red [#5]". Values that do not
            // begin with digits and a colon, including the placeholder, stay unchanged.
            value = tariffVar.getType() != null && "list".equals(tariffVar.getType().getType()) ? value.replaceFirst("^(\\d+):(.*)", "$2 [#$1]") : value;
            // "child" is "true" only when upId is above zero. moduleName falls back to "любой"
            // when no loaded module has the variable's module id. "value" holds the formatted
            // display text and "defaultValue" the raw one.
            BGUTableRowData rowData = new BGUTableRowData()
                    .addValue("id", String.valueOf(tariffVar.getId()))
                    .addValue("child", String.valueOf(tariffVar.getUpId() > 0))
                    .addValue("upId", String.valueOf(tariffVar.getUpId()))
                    .addValue("moduleId", String.valueOf(tariffVar.getModuleId()))
                    .addValue("moduleName", modules.stream().filter(bgModule -> bgModule.getId() == tariffVar.getModuleId()).findAny().map(bgModule -> bgModule.getTitle()).orElse("любой"))
                    .addValue("type", tariffVar.getType() != null ? tariffVar.getType().name() : "")
                    .addValue("typeTitle", tariffVar.getType() != null ? tariffVar.getType().getTitle() : "")
                    .addValue("title", tariffVar.getTitle())
                    .addValue("value", value)
                    .addValue("defaultValue", tariffVar.getDefaultValue())
                    ;
            rowDatas.add(rowData);
        }

        return rowDatas;
    }
}
