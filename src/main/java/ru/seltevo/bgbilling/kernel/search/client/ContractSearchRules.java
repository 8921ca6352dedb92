/*
 * Shows the contract search implementations the server reports as selected, and lets the user
 * reload, add and delete them through ContractSearchService. The "refresh" action first has the
 * server reload its implementation cache and then refills the table from getSelectedSearches.
 * jbInit runs it once the layout is built, and deleting also ends with it. The "new" action opens
 * SelectSearchDialog, which lists every available search, drops those already in the table and
 * sends the rest to updateSearchList. The table model is shared state: the inner dialog reads its
 * rows and writes the refreshed list back.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;

public class ContractSearchRules extends BGUPanel {

    /**
     * Read by SelectSearchDialog to skip entries already present, and refilled by both the refresh
     * action and the dialog's apply step.
     */
    private SearchImplementationTableModel tableModel = new SearchImplementationTableModel();
    /**
     * Every server call goes through get() on this holder rather than keeping a service reference.
     */
    private WebServiceHolder<ContractSearchService> searchService = new WebServiceHolder<>(this, ContractSearchService.class);

    @Override
    protected void jbInit() throws Exception {
        BGUTable table = new BGUTable(tableModel);
        // Only one row can be selected at a time.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton reloadImplCache = new JButton("Перечитать пользовательские реализации на сервере");
        // The button runs the same registered "refresh" action, so it both reloads the server
        // cache and repopulates the table.
        reloadImplCache.addActionListener(actionEvent -> performAction("refresh"));

        setLayout(new GridBagLayout());
        add(reloadImplCache, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        // RELATIVE places the scroll pane in the row under the button, and weighty 1 gives it all
        // spare height while the button row keeps its own size.
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        // Loads the table as soon as the panel is built.
        performAction("refresh");
    }

    @Override
    protected void initActions() {
        // The cache reload is called before getSelectedSearches, so the list is read after the
        // server has reloaded its implementations.
        new AbstractBGUPanel.BGActionRefresh(this, actionEvent -> {
            searchService.get().reloadCache();
            tableModel.setData(searchService.get().getSelectedSearches());
        });

        new AbstractBGUPanel.BGActionNew(this, actionEvent -> {
            // The dialog saves in its own doApply and refreshes the table itself, so nothing else
            // is done with its result here.
            SelectSearchDialog dialog = new SelectSearchDialog("Доступные модули поиска", new SearchImplementation());
            dialog.open();
            dialog.getData();
        });

        new AbstractBGUPanel.BGActionDelete(this, actionEvent -> {
            // Nothing happens when no row is selected; the confirmation is shown for this single
            // row.
            SearchImplementation searchImplementation = tableModel.getSelectedRow();
            if (searchImplementation != null){
                if (ClientUtils.confirmDelete(searchImplementation)){
                    deleteSearch();
                }
            }
        });
    }

    /**
     * Each selected row is deleted in its own tryCall, and the table is refreshed once afterwards;
     * an empty or null selection makes no call and no refresh.
     */
    private void deleteSearch() {
        List<SearchImplementation> searchImplementations = tableModel.getSelectedRows();
        if (Utils.notEmptyCollection(searchImplementations)){
            searchImplementations.forEach(search -> tryCall(() -> searchService.get().deleteSearch(search)));
            performAction("refresh");
        }
    }

    class SearchImplementationTableModel extends BGTableModel<SearchImplementation> {
        public SearchImplementationTableModel() {
            super(SearchImplementation.class.getName());
        }

        @Override
        protected void initColumns() {
            // Width values of -1 are passed for the first two columns, while the module column
            // gets 100, 200 and 300.
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Класс реализации", -1, -1, -1, "pathToImplClass", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Модуль", 100, 200, 300, "moduleTitle", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    class SelectSearchDialog extends BGEditorDialog<SearchImplementation>{
        private BGUList<SearchImplementation> searchesList = new BGUList<>();

        public SelectSearchDialog(String title, SearchImplementation data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {


            panel.add(BGSwingUtilites.wrapScrollPane(searchesList, 600, 300), new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
            panel.add(selectButtonPanel(), new GridBagConstraints(0, 1, 1, 1, 1d, 0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5,0,0,0), 0, 0));

            // Fills the list with all searches from the server while the dialog panel is built,
            // using the outer panel's tryCall.
            ContractSearchRules.this.tryCall(() -> searchesList.setData(searchService.get().getSearches()));
        }

        private JPanel selectButtonPanel() {
            JButton selectAll = new JButton("Выбрать всё");
            // The interval ends at the last index, so every entry is selected.
            selectAll.addActionListener(e -> searchesList.setSelectionInterval(0, searchesList.getModel().getSize() - 1));
            JButton unselectAll = new JButton("Снять выделение");
            unselectAll.addActionListener(e -> searchesList.clearSelection());

            // One row, two columns, with a 5 pixel gap between the buttons.
            JPanel panel = new JPanel(new GridLayout(1,2,5, 0));
            panel.add(selectAll);
            panel.add(unselectAll);
            return panel;
        }

        @Override
        public boolean doApply() throws Exception {
            try {
                List<SearchImplementation> selectedSearches = searchesList.getSelectedValuesList();
                if (Utils.isEmptyCollection(selectedSearches)){
                    ClientUtils.showMessageDialog("Вы не выбрали ни одну запись");
                    return false;
                }
                // A selected entry is dropped when some table row has the same pathToImplClass and
                // moduleId. For example, with selections (A, module 1) and (A, module 2) and a
                // table row (A, module 1), only (A, module 2) remains.
                tableModel.getRows().forEach(row -> selectedSearches.removeIf(selected -> selected.getPathToImplClass().equals(row.getPathToImplClass()) && selected.getModuleId() == row.getModuleId()));
                // The call is made even when the filter has removed every selection.
                searchService.get().updateSearchList(selectedSearches);
                tableModel.setData(searchService.get().getSelectedSearches());
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            return true;
        }
    }
}
