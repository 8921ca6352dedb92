/*
 * Pattern-editor tab holding a label tree. setData loads the labels through ContractLabelService,
 * and setPatternData ticks the ids listed in the pattern's "labels" attribute. resetData passes
 * null as the selection, and setRequestData writes the ticked ids back under "labels".
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.Utils;

/**
 * Вкладка "Метки, группы": метки (группы) договоров, которые получает договор (атрибут labels).
 */
public class PatternLabelAndGroupTabPanel
    extends PatternBaseTabPanel {

    private ContractLabelTree labels = new ContractLabelTree();

    public PatternLabelAndGroupTabPanel( Document moduleDoc ) {
        // Column 0 makes addList install a GridBagLayout, and the single tree fills the whole tab.
        addList( labels, "Метки договора", 0 );
    }

    @Override
    public void setData( PatternData patternData ) {
        // Ids ticked later by setPatternData refer to the labels loaded here; the call runs inside
        // tryCall.
        tryCall( () -> labels.loadLabels( getContext().getWebService( ContractLabelService.class, 0 ) ) );
    }

    @Override
    public void setPatternData( Element pattern ) {
        // The attribute holds comma-separated codes, turned into an integer list.
        labels.setSelectedIds( Utils.toIntegerList( pattern.getAttribute( "labels" ) ) );
    }

    @Override
    public void resetData() {
        labels.setSelectedIds( null );
    }

    @Override
    public boolean setRequestData( Request request ) {
        request.setAttribute( "labels", Utils.toString( labels.getSelectedIds() ) );
        // Returns true in every case: no selection of labels blocks saving.
        return true;
    }
}
