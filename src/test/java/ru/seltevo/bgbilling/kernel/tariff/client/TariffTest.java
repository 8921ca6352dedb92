/*
 * Drives the tariff module's client screens end to end against a live server: the tariff plan list
 * and its editor (plan tree, variables, label filter), the tariff group editor, and the contract
 * card sections for common and personal tariffs. Screens open through the "Тарифы" menu of the
 * main frame. The plan list and its editor are shared by the plan tests and reached through
 * private fields. Actions that open modal dialogs are queued with later, so the test thread can
 * find the dialog with inDialog and drive it. Confirmations and error messages are prepared with
 * answer before the action and joined with await, and results are checked through table models,
 * TariffService calls or raw module requests.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanelContainer;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

/**
 * Тарифы: "Тарифные планы" (план, его дерево и переменные, фильтр по меткам), "Группы тарифов",
 * разделы карточки договора "Тарифы" и "Персональные тарифы".
 */
public class TariffTest extends ClientTestBase {

    /**
     * One context for the tariff module, shared by service(), xml() and the raw request and export
     * calls.
     */
    private static final ClientContext TARIFF = new ClientContext( "tariff", 0, 0, "" );

    private static TariffService service() {
        return TARIFF.getPort( TariffService.class, 0 );
    }

    private static int plan( String title ) throws Exception {
        // Creates a used plan without the GUI and returns the id that tariffPlanUpdate gives back;
        // the panel only shows it after setData.
        return service().tariffPlanUpdate( TariffPlan.builder().setTitle( title ).setUsed( true ).build() );
    }

    private static Component open( String title ) throws Exception {
        return edt( () -> {
            // A frame is created only when none exists or it is hidden, so later opens reuse the
            // same window and add tabs to it.
            if( BGClient.getFrame() == null || !BGClient.getFrame().isShowing() ) {
                BGClient.createFrame().setVisible( true );
            }
            JMenuBar bar = BGClient.getFrame().getJMenuBar();
            // The menu and item are matched by exact text, and get() throws NoSuchElementException
            // when either is missing.
            JMenu menu = IntStream.range( 0, bar.getMenuCount() ).mapToObj( bar::getMenu ).filter( m -> m.getText().equals( "Тарифы" ) ).findFirst().get();
            IntStream.range( 0, menu.getItemCount() ).mapToObj( menu::getItem ).filter( i -> i.getText().equals( title ) ).findFirst().get().doClick();
            // Assumes the clicked item makes its screen the selected tab of content pane component
            // 1.
            return ((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getSelectedComponent();
        } );
    }

    private static void later( Runnable call ) {
        // Returns at once instead of waiting; an action that opens a modal dialog would keep an
        // edt call blocked until the dialog closes, so the test thread could never drive it.
        SwingUtilities.invokeLater( call );
    }

    /**
     * Ждёт диалога title (null - любого), выполняет с ним action и ждёт конца действия, открывшего
     * диалог.
     */
    private static void inDialog( String title, Consumer<Window> action ) throws Exception {
        // Polls every 200 ms for up to 10 seconds, and throws below if no matching dialog shows by
        // then.
        for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 200 ) ) {
            for( Window window : Window.getWindows() ) {
                // Takes the first showing dialog with that title, and any dialog when title is
                // null, so enter(null, ...) drives whichever dialog is up.
                if( window.isShowing() && window instanceof Dialog && (title == null || title.equals( ((Dialog)window).getTitle() )) ) {
                    edt( () -> action.accept( window ) );
                    edt( () -> {
                    } );
                    return;
                }
            }
        }
        throw new IllegalStateException( "Нет диалога " + title );
    }

    private static void enter( String title, String text ) throws Exception {
        inDialog( title, w -> {
            // Uses the first text field in component tree order, so it only suits dialogs whose
            // input is their first text field.
            all( w, JTextField.class ).get( 0 ).setText( text );
            find( w, "OK" ).doClick();
        } );
    }

    @SuppressWarnings( "unchecked" )
    private static <T> List<T> all( Container container, Class<T> type ) {
        List<T> result = new ArrayList<>();
        for( Component child : container.getComponents() ) {
            if( type.isInstance( child ) ) {
                result.add( (T)child );
            }
            if( child instanceof Container ) {
                result.addAll( all( (Container)child, type ) );
            }
        }
        return result;
    }

    private static AbstractButton command( Container container, String command ) {
        // Picks the first button in tree order with that action command; get() throws if none
        // exists.
        return all( container, AbstractButton.class ).stream().filter( b -> command.equals( b.getActionCommand() ) ).findFirst().get();
    }

    private static TariffPanel panel;
    private static TariffPanelEditor editor;

    @BeforeAll
    public static void openPanel() throws Exception {
        // Label 801 must exist for the plan editor's contract label tree to select it; INSERT
        // IGNORE keeps reruns working.
        sql( "INSERT IGNORE INTO contract_label (id, title) VALUES (801, 'Физ. лица')" );
        panel = (TariffPanel)open( "Тарифные планы" );
        editor = field( panel, "editor" );
    }

    private static String xml( String action, int id, String xpath ) {
        // Sends a raw request with tpid, and returns the text at xpath, or "" if nothing matches.
        return XMLUtils.selectText( TARIFF.getDocument( new Request().setModule( "tariff" ).setAction( action ).setAttribute( "tpid", id ) ), xpath, "" );
    }

    private static void perform( String action, int id ) throws Exception {
        edt( () -> {
            // Closes any open plan, then reloads the list so a plan created through the service is
            // present before it is selected; selecting before setData would find no such row.
            panel.performAction( "close" );
            panel.setData();
            panel.tariffModel.setSelectedRows( Set.of( id ) );
            panel.performAction( action );
        } );
    }

    @Test
    public void planCreateEditCopyExportDelete() throws Exception {
        // "new" opens an empty plan whose id the editor already holds.
        edt( () -> panel.performAction( "new" ) );
        int id = editor.getTariffPlanId();
        TariffTree tree = field( editor, "tree" );
        // Adding a node asks for its title in a dialog, so it goes through later and enter.
        later( () -> tree.performAction( "addNode" ) );
        enter( "Узел дерева тарифа", "Абонплата" );
        // A new node only marks the tree as changed; nothing is written until flush runs.
        assertTrue( tree.isNeedFlush() && editor.flush.isEnabled() );
        JTextField title = field( editor, "tariffPlanTitleInGUI" );
        JCheckBox used = field( editor, "isUsedCheckBox" );
        ContractLabelTree contractLabels = field( editor, "contractLabelTree" );
        edt( () -> {
            title.setText( "Безлимит" );
            used.setSelected( false );
            contractLabels.setSelectedIds( List.of( 801 ) );
            // "ok" saves the title, used flag and labels, then flush writes the tree, which clears
            // both the tree's pending state and the flush action.
            panel.performAction( "ok" );
            editor.flush.perform();
        } );
        assertFalse( tree.isNeedFlush() || editor.flush.isEnabled() );
        // The cleared used flag is stored as "0".
        assertEquals( "0", xml( "TariffPlanInfo", id, "//tariffPlan/@used" ) );

        var yes = answer( "Скопировать тариф?", "Да" );
        // After the confirmed copy, the editor shows the copy, so its id is read from the editor.
        perform( "copy", id );
        await( yes );
        int copyId = editor.getTariffPlanId();
        // The copy's title is the original's with "Копия " in front.
        assertEquals( "Копия Безлимит", xml( "TariffPlanInfo", copyId, "//tariffPlan/@title" ) );
        String export = new String( TARIFF.getInputStream( new Request().setModule( "tariff" ).setAction( "ExportTariffPlan" ).setAttribute( "tpid", copyId ) )
            .readAllBytes(), "UTF-8" );
        // The export of the copy holds the node title, so the tree was copied, and the next check
        // shows label 801 was copied too.
        assertTrue( export.contains( "Абонплата" ), export );
        assertEquals( "801", xml( "GetTariffContractGroups", copyId, "//active/@values" ) );

        var confirm = answer( "Удалить Копия Безлимит?", "Да" );
        perform( "delete", copyId );
        await( confirm );
        // The deleted copy is no longer among the panel's rows.
        assertTrue( panel.tariffModel.getRows().stream().noneMatch( p -> p.getId() == copyId ) );

        // сервер отказал: копия удалённого плана не открывается, метки неудалённого плана остаются
        int gone = plan( "Удалённый" );
        // The plan is selected in the panel first, and then its row is removed behind the client's
        // back, so "copy" acts on a plan the server no longer has.
        edt( () -> {
            panel.setData();
            panel.tariffModel.setSelectedRows( Set.of( gone ) );
        } );
        sql( "DELETE FROM tariff_plan WHERE id=" + gone );
        var refused = answer( "Скопировать тариф?", "Да", "Тарифный план не найден", "OK" );
        edt( () -> panel.performAction( "copy" ) );
        await( refused );
        // The refused copy does not reset the editor, which still holds a valid plan id.
        assertTrue( editor.getTariffPlanId() > 0 );
        // Gives the original plan a label, and adds a trigger that makes every delete from
        // tariff_plan fail with "Тариф используется", to test a refused delete.
        sql( "INSERT IGNORE INTO tariff_label (id, title) VALUES (801, 'Архив')", "INSERT INTO tariff_plan_label (tpid, label_id) VALUES (" + id + ", 801)",
             "CREATE TRIGGER tariff_plan_used BEFORE DELETE ON tariff_plan FOR EACH ROW SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='Тариф используется'" );
        refused = answer( "Удалить Безлимит?", "Да", "Тариф используется", "OK" );
        perform( "delete", id );
        // Drops the trigger as soon as the delete action returns, so it does not outlive this
        // step.
        sql( "DROP TRIGGER tariff_plan_used" );
        await( refused );
        // After the refused delete, the plan still has a selected label.
        assertTrue( service().getTariffLabelTreeItemList( id ).stream().anyMatch( TariffLabelItem::isSelected ) );
    }

    @Test
    public void labelFilter() throws Exception {
        // The first item of the label filter popup opens a dialog for a new label's title.
        later( ((JMenuItem)panel.labelPanel.popupFilterMenu.getComponent( 0 ))::doClick );
        enter( null, "Акция" );
        // Finds the new label's id by title, because the dialog does not report it.
        int label = service().getTariffLabelTreeItemList( -1 ).stream().filter( l -> l.getTitle().equals( "Акция" ) ).findFirst().get().getId();
        int marked = plan( "Акционный" );
        plan( "Обычный" );
        perform( "edit", marked );
        TariffLabelTree labels = field( editor, "tariffLabelTree" );
        edt( () -> {
            // The label is saved on one plan only, then the list filter checks the same label and
            // reloads, so "Обычный" must be left out.
            labels.setChecked( List.of( label ) );
            panel.performAction( "ok" );
            panel.labelPanel.tree.setChecked( List.of( label ) );
            panel.setData();
        } );
        assertEquals( List.of( marked ), panel.tariffModel.getRows().stream().map( TariffPlan::getId ).toList() );
        // Clears the filter again, so later tests see every plan in the shared panel.
        edt( () -> panel.labelPanel.tree.setChecked( List.of() ) );
    }

    /**
     * Переменная-список и её значения; переменная, унаследованная копией плана, не удаляется.
     */
    @Test
    public void tariffVariables() throws Exception {
        int planId = plan( "С переменными" );
        TariffVarsPanel vars = field( editor, "tariffVarsPanel" );
        BGDataSourceTableModel varModel = field( vars, "varTableModel" ), valModel = field( vars, "valTableModel" );
        openVars( planId );
        // в окне по умолчанию панель значений переменной видна
        assertTrue( edt( () -> ((JSplitPane)vars.getComponent( 0 )).getRightComponent().getWidth() > 200 ) );
        later( command( vars, "add" )::doClick );
        inDialog( "Новая тарифная переменной", w -> {
            List<BGUComboBox> combos = all( w, BGUComboBox.class );
            // Combo 1 is the variable type and combo 2 the list value; the chosen index 3 is
            // displayed below as "закрыт [#3]".
            combos.get( 1 ).setSelectedItem( TariffVarType.STATUS );
            all( w, JTextField.class ).get( 0 ).setText( "Статус" );
            combos.get( 2 ).setSelectedIndex( 3 );
            find( w, "OK" ).doClick();
        } );
        BGUTableRowData row = varModel.getRows().get( 0 );
        assertEquals( "закрыт [#3]", row.optValue( "value" ).get() );

        edt( () -> varModel.setSelectedRow( row ) );
        later( command( vars, "addValue" )::doClick );
        inDialog( "Новое значение переменной", w -> {
            List<JTextField> fields = all( w, JTextField.class );
            fields.get( 0 ).setText( "01.01.2026" );
            // The first text field takes the start date and the last one the value.
            fields.get( fields.size() - 1 ).setText( "2:отключен" );
            find( w, "OK" ).doClick();
        } );
        // The period column starts with the start date entered.
        assertTrue( valModel.getRows().get( 0 ).optValue( "period" ).get().startsWith( "01.01.2026" ) );
        edt( () -> valModel.setSelectedRow( valModel.getRows().get( 0 ) ) );
        var deleteValue = answer( "Удалить 2:отключен?", "Да" );
        edt( () -> command( vars, "deleteValue" ).doClick() );
        await( deleteValue );
        assertTrue( valModel.getRows().isEmpty() );

        // Copies the plan through a raw CopyTariffPlan request; parseInt throws if the reply has
        // no id.
        openVars( Integer.parseInt( XMLUtils.selectText( TARIFF.getDocument( new Request().setModule( "tariff" ).setAction( "CopyTariffPlan" )
            .setAttribute( "tpid", planId ) ), "//tariffPlan/@id", "" ) ) );
        // A variable the copy inherits shows a placeholder text instead of its own value.
        assertEquals( "<знач. из родит. тарифа>", varModel.getRows().get( 0 ).optValue( "value" ).get() );
        edt( () -> varModel.setSelectedRow( varModel.getRows().get( 0 ) ) );
        // editAction is called directly with a null event, through later, because it opens a
        // dialog.
        later( () -> vars.editAction.actionPerformed( null ) );
        inDialog( "Редактирование тарифной переменной", w -> {
            JCheckBox parent = all( w, JCheckBox.class ).get( 0 );
            BGUComboBox<?> list = all( w, BGUComboBox.class ).get( 2 );
            assertTrue( parent.isSelected() );
            // наведение мыши на флажок не сбрасывает выбранное значение
            parent.setSelected( false );
            list.setSelectedIndex( 2 );
            // The index is read after the rollover; the assertion after OK checks the value
            // captured while the list was enabled.
            parent.getModel().setRollover( true );
            int selected = list.getSelectedIndex();
            parent.setSelected( true );
            find( w, "OK" ).doClick();
            assertEquals( 2, selected );
        } );
        edt( () -> varModel.setSelectedRow( varModel.getRows().get( 0 ) ) );
        // Deleting an inherited variable is refused with a message, and the row count stays at 1.
        var refused = answer( "Удаление запрещено (удаляется через родительский тариф)", "OK" );
        edt( () -> command( vars, "delete" ).doClick() );
        await( refused );
        assertEquals( 1, varModel.getRows().size() );

        // в окне по умолчанию кнопки переменных и переключатель страниц значений открывает сдвиг разделителей
        JSplitPane main = all( editor, BGSplitPaneNoBorder.class ).get( 0 ), split = (JSplitPane)vars.getComponent( 0 );
        // Collapsing the main split and widening the variables split must leave the delete button
        // fully visible; collapsing the variables split must leave the last page control fully
        // visible.
        drag( main, 0 );
        drag( split, split.getWidth() );
        assertTrue( shown( command( vars, "delete" ) ) );
        drag( split, 0 );
        Container pages = field( vars, "pagePanel" );
        assertTrue( shown( pages.getComponent( pages.getComponentCount() - 1 ) ) );
    }

    /** Тащит мышью разделитель split в точку x. */
    private static void drag( JSplitPane split, int x ) throws Exception {
        edt( () -> {
            // The cast needs a look and feel whose split pane UI extends BasicSplitPaneUI.
            Component divider = ((BasicSplitPaneUI)split.getUI()).getDivider();
            divider.dispatchEvent( new MouseEvent( divider, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1 ) );
            // Coordinates are relative to the divider, and the press is at 1, so the drag moves it
            // by x minus its current position: a divider at 300 dragged to point 0 gets -299, a
            // shift of -300.
            divider.dispatchEvent( new MouseEvent( divider, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x - divider.getX() + 1, 1, 0, false,
                                                   MouseEvent.BUTTON1 ) );
            divider.dispatchEvent( new MouseEvent( divider, MouseEvent.MOUSE_RELEASED, 0, 0, x - divider.getX() + 1, 1, 1, false, MouseEvent.BUTTON1 ) );
            // Validation lays out the window again so that sizes match the new divider position
            // before they are checked.
            split.getTopLevelAncestor().validate();
        } );
    }

    /** Компонент виден целиком. */
    private static boolean shown( Component component ) throws Exception {
        // A component counts as shown only when it has a width and its visible rectangle is just
        // as wide; the cast fails for components that are not Swing components.
        return edt( () -> component.getWidth() > 0 && ((JComponent)component).getVisibleRect().width == component.getWidth() );
    }

    private static void openVars( int planId ) throws Exception {
        perform( "edit", planId );
        JTabbedPane tabs = field( editor, "tabbedPane" );
        // Tab 1 of the plan editor holds the variables panel.
        edt( () -> tabs.setSelectedIndex( 1 ) );
    }

    @Test
    public void groupCreateFilterRenameDelete() throws Exception {
        int planId = plan( "Групповой" );
        sql( "INSERT IGNORE INTO domain (id, title) VALUES (801, 'Город')" );
        TariffPlanGroupEditor groups = (TariffPlanGroupEditor)open( "Группы тарифов" );
        BGTextField title = field( groups, "tariffGroupTitle" );
        BGUComboBox<?> domain = field( groups, "domain" );
        edt( () -> {
            // newItem clears the form first; the domain is then chosen by id "801", the domain
            // inserted above.
            groups.newItem();
            title.setText( "Домашние" );
            ClientUtils.setComboBoxSelection( domain, "801" );
        } );
        // Adding a plan to the group opens a dialog, so the click goes through later.
        later( command( groups, "newItem" )::doClick );
        inDialog( "Добавить тариф в группу", w -> {
            ClientUtils.setComboBoxSelection( all( w, BGUComboBox.class ).get( 0 ), String.valueOf( planId ) );
            find( w, "OK" ).doClick();
        } );
        edt( () -> command( groups, "ok" ).doClick() );
        BGTableModel<TariffGroup> model = field( groups, "tariffGroupTableModel" );
        TariffGroup group = model.getRows().stream().filter( g -> g.getTitle().equals( "Домашние" ) ).findFirst().get();
        // Column 1 shows the title of the group's domain.
        assertEquals( "Город", edt( () -> model.getValue( group, 1 ) ) );
        assertEquals( List.of( planId ), service().tariffGroupGet( group.getId() ).getPlanList().stream().map( TariffGroupTariff::getId ).toList() );

        JTextField search = field( groups, "titleSearch" );
        edt( () -> {
            // The upper case fragment "ДОМАШ" still finds "Домашние", so the search matches part
            // of a title regardless of case.
            search.setText( "ДОМАШ" );
            search.postActionEvent();
        } );
        assertEquals( List.of( "Домашние" ), model.getRows().stream().map( TariffGroup::getTitle ).toList() );

        BGTableModel<TariffGroupTariff> plans = field( groups, "tariffPlansTableModel" );
        edt( () -> {
            // Edits the group, renames it, removes its only plan and saves; the group is selected
            // again for the delete below.
            model.setSelectedRow( group );
            groups.editItem();
            title.setText( "Семейные" );
            plans.setSelectedRow( plans.getRows().get( 0 ) );
            command( groups, "deleteItem" ).doClick();
            command( groups, "ok" ).doClick();
            model.setSelectedRow( group );
        } );
        assertTrue( service().tariffGroupGet( group.getId() ).getPlanList().isEmpty() );

        var yes = answer( "Удалить группу тарифов 'Семейные'?", "Да" );
        edt( groups::deleteItem );
        await( yes );
        // Once deleted, the group is returned as null by tariffGroupGet.
        assertNull( service().tariffGroupGet( group.getId() ) );
    }

    private static Object section( String contract, String title ) throws Exception {
        int contractId = ContractTestData.contract( contract, "8" );
        ContractEditor editor = show( edt( () -> new ContractEditor( contractId ) ) );
        // The parameters tab lists the card sections and holds one container for each.
        ContractPanel_Parameters parameters = (ContractPanel_Parameters)edt( () -> editor.chooseTab( ContractPanel_Parameters.class.getName() ) );
        JList<String> sections = field( parameters, "sections" );
        List<ContractPanelContainer> containers = field( parameters, "containers" );
        return edt( () -> {
            sections.setSelectedValue( title, false );
            // Containers are offset by one from the section list: the section at index 3 maps to
            // containers.get(2).
            return containers.get( sections.getSelectedIndex() - 1 ).getPanel().getComponent( 0 );
        } );
    }

    private static void choose( String dialog, int id ) throws Exception {
        inDialog( dialog, w -> {
            // The plan or group is chosen by id in the dialog's first list.
            all( w, BGUList.class ).get( 0 ).setSelectedId( id, true );
            find( w, "OK" ).doClick();
        } );
    }

    @Test
    public void commonTariffs() throws Exception {
        int planId = plan( "Договорной" );
        // The plan gets one cost variable, so the contract tariff below has a variable to edit.
        TariffVar var = new TariffVar().setTariffPlanId( planId );
        var.setType( TariffVarType.COST );
        var.setTitle( "Абонплата" );
        service().tariffVarUpdate( var );
        TariffGroup group = new TariffGroup();
        group.setTitle( "Договорные" );
        service().tariffGroupUpdate( group );
        // The group id is found by title, because the id is not taken from the update call.
        int groupId = service().tariffGroupList().stream().filter( g -> g.getTitle().equals( "Договорные" ) ).findFirst().get().getId();

        ContractCommonTariff tariffs = (ContractCommonTariff)section( "К-800", "Тарифы" );
        later( () -> tariffs.performAction( "new" ) );
        // "new" opens the tariff editor dialog, where the plan is chosen by id.
        choose( "Редактор тарифа", planId );
        BGTableModel<ContractTariff> model = field( tariffs, "tableModel" );
        ContractTariff tariff = model.getRows().get( 0 );
        // Column 3 of the contract tariffs table shows the plan title.
        assertEquals( "Договорной", edt( () -> model.getValue( tariff, 3 ) ) );

        later( () -> tariffs.performAction( "editTariffGroup" ) );
        choose( "Выбор группы тарифов по умолчанию", groupId );
        assertEquals( "Договорные", ((JTextField)field( tariffs, "tariffGroupTitle" )).getText() );
        // выбор группы в фильтре перезагружает список планов: группа "Договорные" пуста, "все тарифы" - нет
        var dialog = tariffs.new ContractTariffDialog( "Тариф", tariff );
        BGUList<?> groupFilter = field( dialog, "filterTariffGroup" ), plans = field( dialog, "tariffPlans" );
        // The list of plans starts empty and fills after filter index 0 is chosen; the expected
        // value [0, true] holds both facts.
        assertEquals( List.of( 0, true ), edt( () -> {
            dialog.doDialogPanel();
            int before = plans.getModel().getSize();
            groupFilter.setSelectedIndex( 0 );
            return List.of( before, plans.getModel().getSize() > 0 );
        } ) );

        TariffVariablePanel vars = field( tariffs, "tariffVariablePanel" );
        BGTableModel<ContractTariffVar> varModel = field( vars, "model" );
        edt( () -> {
            vars.showTariffVariables( tariff.getId() );
            varModel.setSelectedRow( varModel.getRows().get( 0 ) );
        } );
        later( () -> vars.performAction( "edit" ) );
        // The value dialog is whichever dialog appears, and its first field takes "80".
        enter( null, "80" );
        assertEquals( "80", varModel.getRows().get( 0 ).getValue() );
        sql( "INSERT INTO contract_tariff_counter (contract_tariff_id, title, value) VALUES (" + tariff.getId() + ", 'Трафик', 12.5)" );
        TariffCounterPanel counters = field( tariffs, "tariffCounterPanel" );
        edt( () -> counters.showTariffCounters( tariff.getId() ) );
        // A counter stored as 12.5 is shown with five decimals, as "12.50000".
        assertEquals( "12.50000", ((BGTableModel<KeyValue>)field( counters, "model" )).getRows().get( 0 ).getValue() );

        // копия - с сегодня, старый тариф закрыт вчера, переменные скопированы
        sql( "UPDATE contract_tariff SET date1='2020-01-01' WHERE id=" + tariff.getId() );
        edt( () -> {
            tariffs.performAction( "refresh" );
            model.setSelectedRow( model.getRows().get( 0 ) );
        } );
        // Popup item 0 makes a copy through the tariff editor, which is confirmed with OK
        // unchanged.
        later( ((JMenuItem)tariffs.getPopupMenu().getComponent( 0 ))::doClick );
        inDialog( "Редактор тарифа", w -> find( w, "OK" ).doClick() );
        ContractTariffService contractTariffs = TARIFF.getPort( ContractTariffService.class, 0 );
        List<ContractTariff> list = contractTariffs.contractTariffList( tariff.getContractId(), null, 0, 0 );
        // Dates go through Period so that both sides have the same type; the list holds the old
        // tariff first and the copy second.
        assertEquals( new Period( LocalDate.now().minusDays( 1 ), null ).getDateFrom(), list.get( 0 ).getPeriod().getDateTo() );
        ContractTariff copy = list.get( 1 );
        // The copy keeps the variable value 80 set above.
        assertEquals( "80", contractTariffs.contractTariffVars( copy.getId() ).get( 0 ).getValue() );

        edt( () -> {
            // After popup item 2 on the second row, that row's end date is today.
            model.setSelectedRow( model.getRows().get( 1 ) );
            ((JMenuItem)tariffs.getPopupMenu().getComponent( 2 )).doClick();
            model.setSelectedRow( model.getRows().get( 0 ) );
        } );
        assertEquals( new Period( LocalDate.now(), null ).getDateFrom(), model.getRows().get( 1 ).getPeriod().getDateTo() );
        var yes = answer( "Удалить тариф?", "Да" );
        edt( () -> tariffs.performAction( "delete" ) );
        await( yes );
        // Deleting the first row after confirmation leaves only the copy.
        assertEquals( List.of( copy.getId() ), model.getRows().stream().map( ContractTariff::getId ).toList() );
    }

    @Test
    public void personalTariffs() throws Exception {
        ContractPersonalTariff personal = (ContractPersonalTariff)section( "К-801", "Персональные тарифы" );
        PersonalTariff data = new PersonalTariff();
        data.setDate1( new GregorianCalendar() );
        // An inner dialog built around a new tariff starting now; doApply returns true when it
        // saves.
        var dialog = personal.new PersonalTariffEditorDialog( "Новый персональный тариф", data );
        assertTrue( edt( () -> {
            dialog.doDialogPanel();
            ((BGTextField)field( dialog, "title" )).setText( "Ночной" );
            return dialog.doApply();
        } ) );
        BGTableModel<PersonalTariff> model = field( personal, "tableModel" );
        PersonalTariff tariff = model.getRows().get( 0 );

        edt( () -> {
            model.setSelectedRow( tariff );
            // "Открыть дерево" opens the tree of the selected personal tariff.
            find( personal, "Открыть дерево" ).doClick();
        } );
        TariffTree tree = field( personal, "tariffTree" );
        later( () -> tree.performAction( "addNode" ) );
        enter( "Узел дерева тарифа", "Ночная скидка" );
        JTree nodes = all( tree, JTree.class ).get( 0 );
        // The first child of the tree root is the node just added.
        assertEquals( "Ночная скидка", edt( () -> nodes.getModel().getChild( nodes.getModel().getRoot(), 0 ).toString() ) );
        edt( () -> find( personal, "Закрыть дерево" ).doClick() );

        var yes = answer( "Удалить персональный тариф [#" + tariff.getId() + "]?", "Да" );
        edt( () -> personal.performAction( "delete" ) );
        await( yes );
        assertTrue( model.getRows().isEmpty() );
        // Deleting the personal tariff also removes every node of its tree.
        assertTrue( service().tariffTreeNodeList( tariff.getTreeId() ).isEmpty() );
    }
}
