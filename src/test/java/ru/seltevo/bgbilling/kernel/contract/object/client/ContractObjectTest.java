/*
 * Exercises the object directories opened from the main window's "Справочники" menu, and the
 * objects section of a contract card. open builds the main frame if needed, clicks the named menu
 * item and returns the selected tab. Each test then creates that screen's inner editor dialogs
 * with the screen as outer instance, fills their members by name and calls doApply on the event
 * thread. It checks success through the boolean result and through the directory's table or list
 * model. Rows the UI cannot create, or that simulate server-side changes, are written by SQL with
 * fixed ids. Confirmations and refusals are answered with answer/await around the action.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.ClientTestBase;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameter;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanelContainer;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectStatus;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamEditorData;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamListEditorDialog;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.modules.objtest.client.ServicePropertiesPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.common.BGControlPanelListSelect;

/**
 * Справочники объектов договоров (типы, параметры, значения списков) и объекты договора в его
 * карточке.
 */
public class ContractObjectTest extends ClientTestBase {

    /**
     * Экран из меню "Справочники" главного окна.
     */
    private static Component open( String title ) throws Exception {
        // Both frame creation and menu navigation touch Swing, so they all run in a single edt
        // call.
        return edt( () -> {
            // The frame is created only when none exists or it is hidden, so later calls reuse the
            // same window and its tabs.
            if( BGClient.getFrame() == null || !BGClient.getFrame().isShowing() ) {
                BGClient.createFrame().setVisible( true );
            }
            JMenuBar menu = BGClient.getFrame().getJMenuBar();
            // get() throws NoSuchElementException when the menu or item is not there, which fails
            // the test at this point.
            JMenu directories = IntStream.range( 0, menu.getMenuCount() ).mapToObj( menu::getMenu )
                .filter( m -> m.getText().equals( "Справочники" ) ).findFirst().get();
            IntStream.range( 0, directories.getItemCount() ).mapToObj( directories::getItem ).filter( i -> i.getText().equals( title ) )
                .findFirst().get().doClick();
            // Directory screens open as tabs in the content pane's second component; the item
            // click selects the new tab, which is returned.
            return ((JTabbedPane)BGClient.getFrame().getContentPane().getComponent( 1 )).getSelectedComponent();
        } );
    }

    @Test
    public void objectTypesAddEditDelete() throws Exception {
        ObjectTypeDirectory directory = (ObjectTypeDirectory)open( "Типы объектов" );
        // The editor is an inner class of the directory, so a successful doApply updates the
        // directory's objectTypeTableModel. As in every test here, doDialogPanel runs before any
        // field is set and before doApply.
        ObjectTypeDirectory.ObjectTypeEditor add = directory.new ObjectTypeEditor( "Новый", new ObjectType() );
        BGControlPanelListSelect modules = field( add, "modules" );
        assertTrue( edt( () -> {
            add.doDialogPanel();
            ((BGTextField)field( add, "titleField" )).setText( "Маршрутизатор" );
            modules.setListValues( "1" );
            return add.doApply();
        } ) );
        BGTableModel<ObjectType> model = field( directory, "objectTypeTableModel" );
        ObjectType type = model.getRows().stream().filter( t -> t.getTitle().equals( "Маршрутизатор" ) ).findFirst().get();
        // Selecting module "1" is stored as the one-element list [1].
        assertEquals( List.of( 1 ), type.getModuleList() );

        ObjectTypeDirectory.ObjectTypeEditor edit = directory.new ObjectTypeEditor( "Изменение", type );
        edt( () -> {
            edit.doDialogPanel();
            ((BGTextField)field( edit, "titleField" )).setText( "Коммутатор" );
            return edit.doApply();
        } );
        int id = type.getId();
        ObjectType edited = model.getRows().stream().filter( t -> t.getId() == id ).findFirst().get();
        assertEquals( "Коммутатор", edited.getTitle() );
        // The edit changes only the title; the module list carries over unchanged.
        assertEquals( List.of( 1 ), edited.getModuleList() );

        // The row is selected first because the "Удалить" button found in the frame acts on the
        // selection, and it asks for confirmation.
        edt( () -> model.setSelectedRow( edited ) );
        var yes = answer( "Удалить тип?", "Да" );
        edt( () -> find( BGClient.getFrame(), "Удалить" ).doClick() );
        await( yes );
        assertTrue( model.getRows().stream().noneMatch( t -> t.getId() == id ) );
    }

    @Test
    public void objectParamsAddEditRefusedDelete() throws Exception {
        ObjectParamDirectory directory = (ObjectParamDirectory)open( "Параметры объектов" );
        ObjectParamDirectory.ObjectParamEditor add = directory.new ObjectParamEditor( "Новый", new ObjectParameterGroupAttr() );
        assertTrue( edt( () -> {
            add.doDialogPanel();
            ((BGTextField)field( add, "title" )).setText( "Порт" );
            ((BGUComboBox<?>)field( add, "type_CB" )).setSelectedIndex( 1 );
            return add.doApply();
        } ) );
        BGDataSourceTableModel model = field( directory, "tableModel" );
        // все столбцы таблицы-источника видны
        BGUTable table = component( directory, BGUTable.class );
        // No column of the data-source table may be collapsed to zero width.
        assertTrue( edt( () -> Collections.list( table.getColumnModel().getColumns() ).stream().allMatch( c -> c.getWidth() > 0 ) ) );
        BGUTableRowData row = model.getRows().stream().filter( r -> r.optValue( "title" ).get().equals( "Порт" ) ).findFirst().get();
        // The second type entry is shown as "список" and stored as type 4, as the next check
        // confirms.
        assertEquals( "список", row.optValue( "typeTitle" ).get() );

        edt( () -> model.setSelectedRow( row ) );
        ObjectParameterGroupAttr param = model.getSelectRow( ObjectParameterGroupAttr.class );
        assertEquals( 4, param.getType() );
        // параметр удалён на сервере, пока открыт редактор: отказ сервера оставляет редактор открытым
        ObjectParamDirectory.ObjectParamEditor edit = directory.new ObjectParamEditor( "Изменение", param );
        edt( edit::doDialogPanel );
        sql( "DELETE FROM contract_object_param WHERE id=" + param.getId() );
        var refused = answer( "Параметр объекта не найден", "OK" );
        assertFalse( edt( edit::doApply ) );
        await( refused );

        // The row is restored under the same id and the screen refreshed so the model reloads it.
        // Only then can it be selected and deleted through the UI.
        sql( "INSERT INTO contract_object_param (id, title, type) VALUES (" + param.getId() + ", 'Порт', 4)" );
        edt( () -> directory.performAction( "refresh" ) );
        // optValue gives strings, so ids are compared as text.
        edt( () -> model.setSelectedRow( model.getRows().stream().filter( r -> r.optValue( "id" ).get().equals( "" + param.getId() ) ).findFirst().get() ) );
        var yes = answer( "Удалить параметр?", "Да" );
        edt( () -> directory.performAction( "delete" ) );
        await( yes );
        assertTrue( model.getRows().stream().noneMatch( r -> r.optValue( "id" ).get().equals( "" + param.getId() ) ) );
    }

    @Test
    public void listValuesAddRenameDelete() throws Exception {
        // Parameter 50 is a list (type 4) and 51 a plain string (type 1); only 50 should appear in
        // paramList.
        sql( "INSERT INTO contract_object_param (id, title, type) VALUES (50, 'Цвет', 4), (51, 'Заметка', 1)" );
        ListValueDirectory directory = (ListValueDirectory)open( "Значения списков объектов" );
        BGUList<BGUListItem> params = field( directory, "paramList" );
        BGUList<BGUListItem> values = field( directory, "valuesList" );
        edt( () -> params.setSelectedId( 50, true ) );
        assertEquals( "Цвет", edt( () -> params.getSelectedValue().getTitle() ) );
        // в списке только параметры-списки
        assertTrue( Collections.list( params.getModel().elements() ).stream().noneMatch( p -> p.getId() == 51 ) );

        // A ListValue with id 0 is new, and setParamId ties it to parameter 50. A rename passes
        // the existing id instead.
        ListValueDirectory.ListValueEditor add = directory.new ListValueEditor( "Новое", new ListValue( 0, "" ).setParamId( 50 ) );
        addOrRename( add, "Красный" );
        edt( () -> values.setSelectedIndex( 0 ) );
        ListValueDirectory.ListValueEditor rename = directory.new ListValueEditor( "Изменение",
                                                                                   new ListValue( values.getSelectedValue().getId(), "Красный" ) );
        addOrRename( rename, "Синий" );
        assertEquals( "Синий", edt( () -> values.getModel().get( 0 ).getTitle() ) );

        edt( () -> values.setSelectedIndex( 0 ) );
        var yes = answer( "Удалить значение?", "Да" );
        // The delete is fired as the deleteItem action command on the directory itself, acting on
        // the selected value.
        edt( () -> directory.actionPerformed( new ActionEvent( directory, 0, "deleteItem" ) ) );
        await( yes );
        assertEquals( 0, values.getModel().getSize() );
    }

    /**
     * Opens the editor, sets the value title and requires doApply to succeed, covering both add
     * and rename.
     */
    private static void addOrRename( ListValueDirectory.ListValueEditor editor, String title ) throws Exception {
        assertTrue( edt( () -> {
            editor.doDialogPanel();
            ((BGTextField)field( editor, "valueTitle_TF" )).setText( title );
            return editor.doApply();
        } ) );
    }

    @Test
    public void contractObjectInCard() throws Exception {
        // Module 60 is named objtest; its client panel ServicePropertiesPanel records its last
        // call, which is checked at the end. Type 60 is allowed for module 60, and list parameter
        // 60 gets values 61 and 62.
        sql( "INSERT INTO module (id, name, title) VALUES (60, 'objtest', 'Тестовый модуль')",
             "INSERT INTO contract_object_type (id, title, modules) VALUES (60, 'Точка подключения', '60')",
             "INSERT INTO contract_object_param (id, title, type) VALUES (60, 'Разъём', 4)",
             "INSERT INTO contract_object_param_list_value (id, pid, title) VALUES (61, 60, 'RJ-45'), (62, 60, 'SC')" );
        int contractId = ContractTestData.contract( "К-600", "6" );
        ContractEditor editor = show( edt( () -> new ContractEditor( contractId ) ) );
        // Objects live in the parameters tab. The "Объекты" section is selected first, then its
        // panel is found among the containers by class name.
        ContractPanel_Parameters parameters = (ContractPanel_Parameters)edt( () -> editor.chooseTab( ContractPanel_Parameters.class.getName() ) );
        JList<String> sections = field( parameters, "sections" );
        edt( () -> sections.setSelectedValue( "Объекты", false ) );
        List<ContractPanelContainer> containers = field( parameters, "containers" );
        ContractObjectEditor objects = (ContractObjectEditor)edt( () -> containers.stream()
            .filter( c -> c.getClassName().equals( ContractObjectEditor.class.getName() ) ).findFirst().get().getPanel() );

        // Creating an object of type 60 through the dialog makes it the first row of the object
        // model.
        ContractObjectEditor.NewObjectDialog create = objects.new NewObjectDialog();
        assertTrue( edt( () -> {
            create.doDialogPanel();
            ((BGUComboBox<?>)field( create, "type" )).setSelectedItem( new ObjectType().setId( 60 ) );
            return create.doApply();
        } ) );
        BGTableModel<ContractObject> list = field( objects, "model" );
        ContractObject object = list.getRows().get( 0 );
        assertEquals( "Точка подключения", object.getTitle() );
        // The module entry is inserted after the object exists, so the card opened below loads it
        // on its module tab.
        sql( "INSERT INTO contract_object_module (object_id, module_id, name, data, date1) VALUES (" + object.getId()
             + ", 60, 'Порт', 'Gi0/1', '2026-01-01')" );

        edt( () -> list.setSelectedRow( object ) );
        // editItem on the selected object opens the object card inside the objects panel.
        edt( () -> parameters.editItem() );
        ObjectEditor card = field( objects, "objectEditor" );
        assertTrue( card.isVisible() );
        assertEquals( "Точка подключения", ((BGTextField)field( card, "objectTitle" )).getText() );
        // период в заголовке не сжат, у кнопки его правки есть значок
        Component period = field( card, "period" );
        assertTrue( edt( () -> period.getWidth() >= period.getPreferredSize().width ) && ClientUtils.getIcon( "edit" ) != null );

        // The list editor is built for parameter 60 of this object; setting objectId ties the
        // saved value to the object.
        ContractParamEditorData data = new ContractParamEditorData( card.getContext(), contractId, 60, "Разъём",
                                                                    ContractParamEditorData.EntityType.OBJECT_PARAMETER );
        data.objectId = object.getId();
        ContractParamListEditorDialog dialog = new ContractParamListEditorDialog( "Разъём", data );
        edt( () -> {
            dialog.doDialogPanel();
            ((BGUList<?>)field( dialog, "valuesList" )).setSelectedIndex( 2 );
            return dialog.doApply();
        } );
        ObjectParamEditor params = field( card, "paramEditor" );
        // trySetData reloads the object data, so the parameter model shows the value saved by the
        // dialog, here SC.
        edt( objects::trySetData );
        BGTableModel<ContractParameter> paramModel = field( params, "model" );
        assertEquals( "SC", paramModel.getRows().stream().filter( p -> p.getId() == 60 ).findFirst().get().getValue() );

        JTabbedPane tabs = field( card, "tabPanel" );
        edt( () -> tabs.setSelectedIndex( 1 ) );
        ObjectStatusEditor status = field( card, "statusEditor" );
        // The status dialog belongs to the status editor on tab 1; choosing entry 2 gives the
        // status "отключен".
        ObjectStatusEditor.StatusDialog change = status.new StatusDialog();
        assertTrue( edt( () -> {
            change.doDialogPanel();
            ((BGUComboBox<?>)field( change, "status" )).setSelectedIndex( 2 );
            return change.doApply();
        } ) );
        BGTableModel<ObjectStatus> statusModel = field( status, "model" );
        assertEquals( "отключен", statusModel.getRows().get( 0 ).getTitle() );

        edt( () -> tabs.setSelectedIndex( 2 ) );
        ObjectModuleEditor modules = field( card, "moduleEditor" );
        BGTableModel<?> entities = field( modules, "tableModel" );
        // Entity rows on the module tab read "name: data", here from the inserted row.
        assertEquals( "Порт: Gi0/1", edt( () -> entities.getValueAt( 0, 1 ) ) );
        JTabbedPane moduleTabs = field( modules, "tabPanel" );
        assertEquals( "Тестовый модуль", moduleTabs.getTitleAt( 1 ) );
        // The module's panel received "contractId,moduleId,objectId" and created its data for this
        // object.
        assertEquals( contractId + ",60," + object.getId(), ServicePropertiesPanel.last.args );
        assertEquals( object.getId(), ServicePropertiesPanel.last.created.getObjectId() );

        // The back button hides the card and returns to the object list.
        edt( () -> find( card, "К списку объектов" ).doClick() );
        assertFalse( card.isVisible() );
    }
}
