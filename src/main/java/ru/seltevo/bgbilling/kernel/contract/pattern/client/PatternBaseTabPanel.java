package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUCheckList;

/**
 * Вкладка редактора шаблона договора: показывает свою часть шаблона (из &lt;pattern&gt; ответа
 * GetPatternInfo или бина шаблона) и добавляет её атрибутами в запрос UpdateContractPattern.
 */
public class PatternBaseTabPanel
    extends BGUPanel {

    /** Справочники редактора; вкладки загружают при этом и свои. */
    public void setData( PatternData patternData ) {
    }

    /**
     * Fills the tab from the <pattern> element. The base version does nothing.
     */
    public void setPatternData( Element pattern ) throws Exception {
    }

    /**
     * Fills the tab from the pattern bean. The base version does nothing, and the tabs shown
     * override only the Element form.
     */
    public void setPatternData( ContractPattern pattern ) {
    }

    /** Значения нового шаблона. */
    public void resetData() {
    }

    /**
     * Добавляет значения вкладки в запрос; false - значения неверны и сохранять нельзя.
     */
    public boolean setRequestData( Request request ) throws Exception {
        // Tabs without checks accept and keep the base true.
        return true;
    }

    /** Вкладка выбрана. */
    public void initUI() {
    }

    /**
     * Добавляет list в рамке title в колонку column вкладки.
     */
    protected void addList( JComponent list, String title, int column ) {
        // Column 0 installs a fresh GridBagLayout, so the list for column 0 must be added first.
        // Later columns keep that layout.
        setLayout( column == 0 ? new GridBagLayout() : getLayout() );
        JScrollPane scroll = new JScrollPane( list );
        scroll.setBorder( new BGTitleBorder( " " + title + " " ) );
        // Each list fills its cell with weight 1 both ways, so several columns share the width
        // evenly.
        add( scroll, new GridBagConstraints( column, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                             new Insets( 5, 5, 5, 5 ), 0, 0 ) );
    }

    /**
     * Отмечает в list коды из атрибута name шаблона (через запятую).
     */
    protected static void select( BGUCheckList<?> list, Element pattern, String name ) {
        // The attribute name here must match the one put writes, so saved marks load back.
        list.setSelected( Utils.toIntegerList( pattern.getAttribute( name ) ) );
    }

    /**
     * Коды отмеченных в list - атрибутом name запроса.
     */
    protected static void put( Request request, String name, BGUCheckList<?> list ) {
        // Selected codes go out as one attribute, which select later reads back by the same name.
        request.setAttribute( name, Utils.toString( list.getSelectedIds() ) );
    }
}
