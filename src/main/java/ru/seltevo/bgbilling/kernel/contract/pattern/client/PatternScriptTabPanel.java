/*
 * Tab with one combo box for the behaviour script. setData fills it with IdTitle.NO_SELECT
 * followed by the scripts from PatternData, and setPatternData selects by the id in "script_id".
 * resetData returns the combo to NO_SELECT, and setRequestData writes the selected id back under
 * "script_id".
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка "Скрипт поведения": скрипт поведения договора (атрибут script_id, 0 - нет).
 */
public class PatternScriptTabPanel
    extends PatternBaseTabPanel {

    private BGUComboBox<IdTitle> scripts = new BGUComboBox<>();

    public PatternScriptTabPanel( Document moduleDoc ) {
        // Builds its own layout instead of using addList: a label in grid column 0 and the combo
        // in column 1.
        setLayout( new GridBagLayout() );
        add( new JLabel( "Скрипт поведения договора:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                                                                                  GridBagConstraints.NONE, new Insets( 10, 10, 0, 5 ), 0, 0 ) );
        // weightx 1 with HORIZONTAL fill stretches the combo across the tab, and the NORTHWEST
        // anchor keeps both cells at the top even with weighty 1.
        add( scripts, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                              new Insets( 7, 0, 0, 10 ), 0, 0 ) );
    }

    @Override
    public void setData( PatternData patternData ) {
        List<IdTitle> items = new ArrayList<>();
        // Goes first so that a pattern without a script has an item to show.
        items.add( IdTitle.NO_SELECT );
        items.addAll( patternData.getScriptList() );
        scripts.setData( items );
    }

    @Override
    public void setPatternData( Element pattern ) {
        // Passes a new Id holding only the parsed code; which list item it selects is left to the
        // combo box.
        scripts.setSelectedItem( new Id().setId( Utils.parseInt( pattern.getAttribute( "script_id" ) ) ) );
    }

    @Override
    public void resetData() {
        scripts.setSelectedItem( IdTitle.NO_SELECT );
    }

    @Override
    public boolean setRequestData( Request request ) {
        // Writes 0 when nothing is selected, the code the tab uses for "no script".
        request.setAttribute( "script_id", scripts.getSelectedItem() == null ? 0 : scripts.getSelectedItem().getId() );
        return true;
    }
}
