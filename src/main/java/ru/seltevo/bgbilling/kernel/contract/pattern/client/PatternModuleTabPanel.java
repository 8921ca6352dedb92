/*
 * Pattern-editor tab with a check list of module instances. setData loads them from
 * ModuleService.moduleList, and setPatternData ticks the codes in the pattern's "modules"
 * attribute. resetData passes null as the selection, and setRequestData writes the ticked ids back
 * under "modules".
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.client.list.BGUCheckList;

/**
 * Вкладка "Модули": экземпляры модулей, подключаемые договору (атрибут modules).
 */
public class PatternModuleTabPanel
    extends PatternBaseTabPanel {

    private BGUCheckList<BGModule> modules = new BGUCheckList<>();

    public PatternModuleTabPanel( Document moduleDoc ) {
        // Column 0 makes addList set up a GridBagLayout, and the one list fills the tab.
        addList( modules, "Модули договора", 0 );
    }

    @Override
    public void setData( PatternData patternData ) {
        // Runs inside tryCall; the modules loaded here are the items setPatternData ticks.
        tryCall( () -> modules.setData( getContext().getWebService( ModuleService.class, 0 ).moduleList() ) );
    }

    @Override
    public void setPatternData( Element pattern ) {
        select( modules, pattern, "modules" );
    }

    @Override
    public void resetData() {
        modules.setSelected( null );
    }

    @Override
    public boolean setRequestData( Request request ) {
        put( request, "modules", modules );
        // Always true: any set of modules may be saved.
        return true;
    }
}
