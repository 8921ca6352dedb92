/*
 * Pattern-editor tab with a check list of installed plugins. setData loads them from
 * ModuleService.installedPluginList, and setPatternData ticks the codes in the pattern's "plugins"
 * attribute. resetData passes null as the selection, and setRequestData writes the ticked ids back
 * under "plugins".
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.client.list.BGUCheckList;

/**
 * Вкладка "Плагины": плагины, включаемые договору (атрибут plugins).
 */
public class PatternPluginTabPanel
    extends PatternBaseTabPanel {

    private BGUCheckList<BGInstalledModule> plugins = new BGUCheckList<>();

    public PatternPluginTabPanel( Document moduleDoc ) {
        // Column 0 makes addList set up a GridBagLayout, and the one list fills the tab.
        addList( plugins, "Плагины договора", 0 );
    }

    @Override
    public void setData( PatternData patternData ) {
        // Runs inside tryCall; the plugins loaded here are the items setPatternData ticks.
        tryCall( () -> plugins.setData( getContext().getWebService( ModuleService.class, 0 ).installedPluginList() ) );
    }

    @Override
    public void setPatternData( Element pattern ) {
        select( plugins, pattern, "plugins" );
    }

    @Override
    public void resetData() {
        plugins.setSelected( null );
    }

    @Override
    public boolean setRequestData( Request request ) {
        put( request, "plugins", plugins );
        // Always true: any set of plugins may be saved.
        return true;
    }
}
