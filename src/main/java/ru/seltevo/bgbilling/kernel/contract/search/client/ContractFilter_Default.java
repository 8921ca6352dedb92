package ru.seltevo.bgbilling.kernel.contract.search.client;

import seltevo.billing.module.common.BGControlPanelListSelect;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.XMLUtils;

/**
 * Основа фильтра экрана поиска договоров: вид поиска type (код типа параметров, по которым он
 * ищет), список этих параметров для выбора и экран поиска openPanel, который выполняет поиск.
 */
public class ContractFilter_Default
    extends JPanel {

    /**
     * Compared as a string with each item's type attribute. While it is null, setParametersList
     * passes "null".
     */
    protected String type;
    protected BGControlPanelListSelect paramsList = new BGControlPanelListSelect();
    protected ContractSearchPanel openPanel;

    public ContractFilter_Default() {
    }

    public String getType() {
        return type;
    }

    public void setOpenPanel( ContractSearchPanel openPanel ) {
        this.openPanel = openPanel;
    }

    /**
     * Each call builds a new context for module "contract", with both codes zero.
     */
    public ClientContext getContext() {
        return new ClientContext( "contract", 0, 0, "" );
    }

    public Document getDocument( Request request ) {
        return getContext().getDocument( request );
    }

    /**
     * Заполняет список параметров элементами &lt;item id title type&gt; элемента el с типом type.
     *
     * @param selectAll отметить все
     * @param append добавить к уже показанным, иначе заменить их
     */
    public void setParameters( Element el, String type, boolean selectAll, boolean append ) {
        // The list is cleared before the null check, so replacing with a null element leaves it
        // empty.
        if( !append ) {
            paramsList.getListModel().clear();
        }
        if( el == null ) {
            return;
        }
        for( Element item : XMLUtils.selectElements( el, "item" ) ) {
            if( type.equals( item.getAttribute( "type" ) ) ) {
                // The id must be an integer. If it is not, NumberFormatException stops the loop,
                // and items added before it stay in the list.
                paramsList.getListModel().addElement( new BGUListItem( Integer.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "title" ),
                                                                       selectAll ) );
            }
        }
    }

    /**
     * Параметры договоров для выбора: элемент &lt;parameters&gt; ответа contract/ParameterList.
     */
    public void setParametersList( Element el ) {
        // Replaces the shown parameters and marks all of them.
        setParameters( el, String.valueOf( type ), true, false );
    }

    /**
     * Запускает поиск по условиям фильтра: с первой страницы или с текущей страницы экрана.
     */
    public void doFilter( boolean newPage ) {
    }
}
