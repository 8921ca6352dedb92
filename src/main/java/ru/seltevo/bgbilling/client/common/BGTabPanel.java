/*
 * Base class for main-window tabs. It holds an id, a title, a module name and a contract id.
 * getContext builds a new ClientContext on each call from the module, getModuleId(), which returns
 * 0 unless overridden, and the contract. setData and the item hooks do nothing unless overridden;
 * trySetData wraps setData and shows any error to the user. setTabTitle updates the field and also
 * the tab in the enclosing tabbed pane.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Вкладка главного окна: панель инструментов окна вызывает у неё setData, newItem, editItem и
 * deleteItem.
 */
public class BGTabPanel extends JPanel {

    protected String tabId;
    protected String tabTitle;
    protected String module = "kernel";
    private int contractId;

    public BGTabPanel( String tabId, String tabTitle ) {
        this.tabId = tabId;
        this.tabTitle = tabTitle;
    }

    public String getTabId() {
        return tabId;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    /**
     * Built again on each call, so a changed contract id shows up in the next context.
     */
    public ClientContext getContext() {
        return new ClientContext( module, getModuleId(), contractId, "" );
    }

    public int getModuleId() {
        return 0;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId( int contractId ) {
        this.contractId = contractId;
    }

    /**
     * Меняет заголовок вкладки, в том числе в окне, где она открыта.
     */
    public void setTabTitle( String title ) {
        this.tabTitle = title;
        // Null while the panel is not inside a tabbed pane; then only the field changes.
        JTabbedPane tabs = (JTabbedPane)SwingUtilities.getAncestorOfClass( JTabbedPane.class, this );
        // The index is -1 when this panel sits deeper inside another tab instead of being a tab
        // itself; in that case no tab title is changed.
        if( tabs != null && tabs.indexOfComponent( this ) >= 0 ) {
            tabs.setTitleAt( tabs.indexOfComponent( this ), title );
        }
    }

    public void setData() throws Exception {
    }

    /**
     * Обновляет данные вкладки, показывая ошибку пользователю.
     */
    public void trySetData() {
        try {
            // The error is shown and not rethrown, so callers continue as if the load had ended.
            setData();
        }
        catch( Exception e ) {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    public void newItem() {
    }

    public void editItem() {
    }

    public void deleteItem() {
    }
}
