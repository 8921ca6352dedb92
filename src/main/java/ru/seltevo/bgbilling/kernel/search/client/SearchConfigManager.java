/*
 * Hosts the "Настройка поиска" tab, which holds an inner tab with ContractSearchRules. It passes
 * the host's refresh, new, edit and delete commands to the selected inner tab by action name. Each
 * command acts only when the selected component is a BGUPanel, so with no tab selected (null) it
 * does nothing.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;

public class SearchConfigManager extends BGTabPanel {
    /**
     * Passed to the superclass as this tab's identifier.
     */
    public static final String TAB_ID = "SearchConfigManager";

    private JTabbedPane tabbedPane = new JTabbedPane();
    private SearchConfigPanel searchConfigPanel = new SearchConfigPanel();
    private ContractSearchRules contractSearchRules = new ContractSearchRules();

    public SearchConfigManager() {
        super(TAB_ID, "Настройка поиска");
        // Sets the inherited module field to the contract module.
        module = "contract";

        setLayout(new GridBagLayout());
        add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
        //Добавить вкладки.
        tabbedPane.add("Настройка поиска договоров", contractSearchRules);
    }

    @Override
    public void setData() {
        // A data reload of the host tab is forwarded as the inner panel's "refresh" action.
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof BGUPanel){
            ((BGUPanel) component).performAction("refresh");
        }
    }

    @Override
    public void newItem() {
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof BGUPanel){
            ((BGUPanel) component).performAction("new");
        }
    }

    @Override
    public void editItem() {
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof BGUPanel){
            ((BGUPanel) component).performAction("edit");
        }
    }

    @Override
    public void deleteItem() {
        Component component = tabbedPane.getSelectedComponent();
        if (component instanceof BGUPanel){
            ((BGUPanel) component).performAction("delete");
        }
    }
}
