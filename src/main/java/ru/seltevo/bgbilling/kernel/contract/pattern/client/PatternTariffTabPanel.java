/*
 * Tab with two check lists side by side: tariff groups in column 0 and tariff plans in column 1.
 * setData takes the groups from PatternData and fetches the plans from TariffService.
 * setPatternData ticks the codes from "tariff_groups" and "tariffs", and setRequestData writes the
 * ticks back under the same names.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка "Группы тарифов и тарифы": группы тарифов договора (атрибут tariff_groups; мастер
 * предлагает тарифы первой из них) и тарифные планы, которые получает договор (tariffs).
 */
public class PatternTariffTabPanel
    extends PatternBaseTabPanel {

    private BGUCheckList<IdTitle> groups = new BGUCheckList<>();
    private BGUCheckList<IdTitle> tariffs = new BGUCheckList<>();

    public PatternTariffTabPanel( Document moduleDoc ) {
        addList( groups, "Группы тарифов", 0 );
        // Column 1 reuses the GridBagLayout that the column 0 call installed, so these two calls
        // must stay in this order.
        addList( tariffs, "Тарифы", 1 );
    }

    @Override
    public void setData( PatternData patternData ) {
        // код 0 - "группа не установлена": без отметок
        groups.setData( patternData.getTariffGroupList().stream().filter( group -> group.getId() > 0 ).toList() );
        // Plans are fetched here with a null argument inside tryCall, unlike the groups, which
        // come already loaded in PatternData.
        tryCall( () -> tariffs.setData( getContext().getWebService( TariffService.class, 0 ).tariffPlanList( null ) ) );
    }

    @Override
    public void setPatternData( Element pattern ) {
        select( groups, pattern, "tariff_groups" );
        select( tariffs, pattern, "tariffs" );
    }

    @Override
    public void resetData() {
        groups.setSelected( null );
        tariffs.setSelected( null );
    }

    @Override
    public boolean setRequestData( Request request ) {
        put( request, "tariff_groups", groups );
        put( request, "tariffs", tariffs );
        // Always true: no combination of groups and tariffs is rejected.
        return true;
    }
}
