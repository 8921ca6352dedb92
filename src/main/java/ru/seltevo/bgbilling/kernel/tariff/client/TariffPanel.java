/*
 * Main tariff plan screen: a label filter tree on the left, the plan list on the right and a plan
 * editor below it that starts hidden. On start it loads all labels into the filter and then the
 * plan list. Releasing the mouse on the filter tree reloads the list for the checked label ids.
 * Web services are reached through holders bound to this panel. Refresh reloads the list, and
 * close is passed to the editor.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Тарифные планы: перечень планов с фильтром по меткам тарифов и редактор плана
 * (TariffPanelEditor).
 */
@SuppressWarnings( "serial" )
public class TariffPanel
    extends BGUPanel {

    /**
     * These three fields are package-visible rather than private, so other classes in this package
     * can reach them.
     */
    final LabelPanel labelPanel = new LabelPanel();
    final TariffPlanTableModel tariffModel = new TariffPlanTableModel();
    final BGUTable tariffTable = new BGUTable( tariffModel );
    /**
     * The editor is given this panel, and its export and flush controls are placed in this panel's
     * editor toolbar.
     */
    private final TariffPanelEditor editor = new TariffPanelEditor( this );
    private final WebServiceHolder<TariffService> tariffService = new WebServiceHolder<>( this, TariffService.class, 0 );
    private final WebServiceHolder<ContractLabelService> contractLabelService = new WebServiceHolder<>( this, ContractLabelService.class, 0 );

    public TariffPanel() {
        super( new ClientContext( "tariff", 0, 0, "" ) );
    }

    public ContractLabelService getContractLabelService() {
        return contractLabelService.get();
    }

    @Override
    protected void jbInit() {
        // Single selection, so edit and copy always refer to one plan.
        tariffTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit( tariffTable, this, "edit" );

        JToolBar listBar = new JToolBar();
        listBar.setFloatable( false );
        JButton copy = new JButton( "Копировать тариф" );
        // Runs the panel action registered under the name "copy".
        copy.addActionListener( e -> performAction( "copy" ) );
        listBar.add( copy );
        JPanel listPanel = new JPanel( new BorderLayout() );
        listPanel.add( listBar, BorderLayout.NORTH );
        listPanel.add( new JScrollPane( tariffTable ), BorderLayout.CENTER );

        JToolBar editorBar = new JToolBar();
        editorBar.setFloatable( false );
        editorBar.add( editor.export );
        editorBar.add( editor.flush );
        JPanel editorForm = new JPanel( new BorderLayout() );
        editorForm.add( editorBar, BorderLayout.NORTH );
        editorForm.add( editor, BorderLayout.CENTER );
        BGEditor bgEditor = new BGEditor();
        bgEditor.addForm( editorForm, "editor" );
        // редактор скрыт, пока план не открыт
        bgEditor.setVisible( false );

        setLayout( new GridBagLayout() );
        // The top row has weight 1 and the editor row weight 3, so once the editor is shown it
        // takes three quarters of the extra height.
        add( new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, labelPanel, listPanel, 250 ), new GridBagConstraints( 0, 0, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( bgEditor, new GridBagConstraints( 0, 1, 1, 1, 1, 3, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // The labels are loaded before the plan list, so the filter's check marks are in place
        // when setData reads them.
        tryCall( () -> labelPanel.tree.setData( tariffService.get().getTariffLabelTreeItemList( -1 ) ) );
        setData();
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( this, e -> setData() );
        // Closing is handed to the editor, which owns the open plan.
        new BGDefaultAction( this, "close", "Закрыть", e -> editor.performActionClose() );
    }

    /**
     * Загружает планы с отмеченными в фильтре метками (нет отметок - все).
     */
    public void setData() {
        // The checked ids are copied into a list. An empty set gives an empty list, which the
        // service treats as "all plans".
        tryCall( () -> tariffModel.setData( tariffService.get().tariffPlanList( List.copyOf( labelPanel.tree.getChecked() ) ) ) );
    }

    /**
     * Plan rows: code, left-aligned title and the used flag.
     */
    class TariffPlanTableModel
        extends BGTableModel<TariffPlan> {

        TariffPlanTableModel() {
            super( TariffPlanTableModel.class.getName() );
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn( "Название", -1, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            // Declared as Boolean so the used flag is shown as a yes/no value rather than text.
            addColumn( "Используется", Boolean.class, 100, 100, 100, "used", true );
        }
    }

    /**
     * Фильтр по меткам тарифов; его меню (и меню меток редактора) добавляет метку.
     */
    class LabelPanel
        extends JPanel {

        /**
         * This menu can be attached to more than one label tree. The tree that opened it is found
         * when the item is clicked.
         */
        final JPopupMenu popupFilterMenu = new JPopupMenu();
        final TariffLabelTree tree = new TariffLabelTree();

        LabelPanel() {
            super( new BorderLayout() );
            add( new JScrollPane( tree ), BorderLayout.CENTER );
            popupFilterMenu.add( "Новая метка..." ).addActionListener( e -> tryCall( () -> {
                // Walks from the clicked menu item to its popup and then to the component that
                // opened it. A TariffLabelTree gets the new label; anything else falls back to the
                // filter tree.
                Object invoker = ((JPopupMenu)((JMenuItem)e.getSource()).getParent()).getInvoker();
                addLabel( invoker instanceof TariffLabelTree ? (TariffLabelTree)invoker : tree );
            } ) );
            tree.setPopupMenu( popupFilterMenu );
            // отметка метки фильтра сразу меняет перечень планов
            tree.addMouseListener( new MouseAdapter() {
                @Override
                public void mouseReleased( MouseEvent e ) {
                    setData();
                }
            } );
        }

        public void updateFilterLabelTreeData( List<TariffLabelItem> items ) {
            tree.updateData( items );
        }

        /**
         * Новая метка внутри выбранной метки дерева labelTree.
         */
        private void addLabel( TariffLabelTree labelTree ) throws Exception {
            // showInputDialog returns null on cancel, and only a non-blank title goes on to create
            // a label.
            String title = JOptionPane.showInputDialog( labelTree, "Название метки:" );
            if( Utils.notBlankString( title ) ) {
                TariffLabelItem item = new TariffLabelItem();
                // The new label goes inside the highlighted label of the tree that opened the
                // menu, or at the top level (0) when nothing is highlighted.
                item.setParentId( labelTree.getSelectedItem() != null ? labelTree.getSelectedItem().getId() : 0 );
                item.setTitle( title.trim() );
                tariffService.get().tariffLabelUpdate( item );
                // Each tree gets its own freshly fetched list, because setData appends to the
                // items' children lists and one shared list would link children twice. When
                // labelTree is the filter tree itself, it is refreshed twice, and both times keeps
                // its check marks.
                updateFilterLabelTreeData( tariffService.get().getTariffLabelTreeItemList( -1 ) );
                labelTree.updateData( tariffService.get().getTariffLabelTreeItemList( -1 ) );
            }
        }
    }
}
