/*
 * A Swing panel for managing permission kits: a table lists them, and an editor shown below it
 * creates or changes one kit. Refresh, new, edit and delete actions call RoleService and open the
 * KitEditor or reload the table. The editor's heavy parts are built once by an Async loader:
 * initAsync loads data, then init builds the layout. openEditor calls the loader's get() before it
 * fills any field. Saving and deleting both reload the table and publish a
 * PermissionKitUpdateEvent on the EventBus.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.admin.bgsecure.ActionsPanel;
import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

public class PermissionKitPanel extends BGUPanel {

    private final static String TABLE_PANEL = "tablePanel";
    private final static String EDITOR_PANEL = "editorPanel";

    /**
     * Supplied by the caller and shared by the outer panel and the editor. It serves the kit list,
     * one kit's details, role usage counts, deletion, saving and the action group list.
     */
    private final RoleService roleService;

    /**
     * Stays null until jbInit runs, which is why the refresh action checks it before loading.
     */
    private KitTableModel tableModel;
    private KitEditor kitEditor;

    public PermissionKitPanel( RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit()
            throws Exception {
        // Built before the actions can reach it, since the new and edit actions call openEditor on
        // this instance.
        kitEditor = new KitEditor();
        setLayout(new GridBagLayout());

        tableModel = new KitTableModel();
        BGUTable kitTable = new BGUTable(tableModel);
        kitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleEdit(kitTable, this, "edit");
        // A RELATIVE gridy stacks each added component in one column, and the 1.0 weights let both
        // the table and the editor share the extra space.
        GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 3, 3);

        add(new JScrollPane(kitTable), gbc);
        add(kitEditor, gbc);

        // Starts with the editor hidden, so only the kit table is shown.
        switchVisiblePanel(TABLE_PANEL);
    }

    private void switchVisiblePanel( String panel) {
        // Only the editor's visibility changes, and any value other than EDITOR_PANEL hides it.
        // The table's scroll pane stays in the layout in both states.
        kitEditor.setVisible(EDITOR_PANEL.equals(panel));
    }

    @Override
    protected void initActions() {
        // refresh
        new BGActionRefresh(this, e -> {
            // The table is filled with the whole list from getPermissionKitItems on each refresh.
            if (tableModel != null)
                tableModel.setData(roleService.getPermissionKitItems());
        });
        // new object
        new BGActionNew(this, (e) -> kitEditor.openEditor(null));
        // edit object
        new BGActionEdit(this, e -> tableModel.optSelectedRow().ifPresent(kit ->
                this.tryCall(() -> Optional.ofNullable(roleService.getByKitId(kit.getId()))
                        .ifPresent(pk -> kitEditor.openEditor(pk)))));
        // delete object
        new BGActionDelete(this, e -> {
            // Nothing happens without a selected row and a first confirmation. If the kit is used
            // in roles, a second dialog shows the count; for 3 roles it reads "[3]". Cancelling
            // either dialog keeps the kit.
            PermissionKitItem selectedKit = tableModel.getSelectedRow();
            if (selectedKit!= null && ClientUtils.confirmDelete(selectedKit.getTitle())) {
                int rolesContainsThisKit = roleService.checkRoleContainsKit(selectedKit.getId());
                if(rolesContainsThisKit > 0){
                    if(!ClientUtils.confirm("Данный набор присутствует в ролях ["+rolesContainsThisKit+"]. Удалить?", "Удаление используемого набора"))
                        return;
                }
                // The kit is deleted, the table is reloaded, then a DELETE event carries the
                // removed kit's id, so listeners run after the list is current.
                roleService.deletePermissionKit(selectedKit.getId());
                performAction("refresh");
                EventBus.publish( new PermissionKitUpdateEvent(selectedKit.getId(), 0, PermissionKitUpdateEvent.EventType.DELETE));
            }
        });
    }

    public final class KitTableModel
        extends BGTableModel<PermissionKitItem> {

        public KitTableModel() {
            super(KitTableModel.class.getName());
        }

        /**
         * Shows an id column, left-aligned title and description, and three count columns
         * (actions, action groups, roles) drawn as integers.
         */
        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, 500, 800, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Описание", -1, -1, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Действий", 120, 120, 120, "actionCount", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Групп действий", 120, 120, 120, "actionGroupCount", true, DecimalTableCellRenderer.INTEGER());
            addColumn("В ролях", 120, 120, 120, "roleCount", true, DecimalTableCellRenderer.INTEGER());
        }
    }

    private final class KitEditor extends JPanel {
        JTextField title = new JTextField();
        JTextArea description = new JTextArea();
        ActionsPanel actionsPanel = new ActionsPanel();
        /**
         * This field and the five below it stay null until the async loader has run initAsync and
         * init.
         */
        JPanel actionGroupPanel;
        BGControlPanelListSelect listGroupActions;
        ContractParameterTableModel objectParameterTableModel;
        ContractParameterTableModel contractParameterTableModel;
        ContractLabelTree contractLabelTree;
        BGUCheckTree<Domain> domains;
        /**
         * The full list of action groups. save uses it to turn the ids picked in the list back
         * into group objects.
         */
        List<BGSActionGroup> bgsActionGroups;

        JComboBox<String> cellEditorComboBox = new JComboBox<>();
        /**
         * One combo-box editor is shared by columns 1 and 2 of both parameter tables. Cell values
         * are indexes into the combo items: editing selects the index parsed from the cell, and
         * finishing returns the selected index. A cell holding 2 opens on the third item, and
         * picking the first item stores 0.
         */
        DefaultCellEditor cellEditor = new DefaultCellEditor(cellEditorComboBox){
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                cellEditorComboBox.setSelectedIndex(Utils.parseInt( String.valueOf(value)));
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                return cellEditorComboBox.getSelectedIndex();
            }
        };

        /**
         * The kit being edited. For a new kit it is a fresh PermissionKit, and after a save it
         * receives the id returned by the service.
         */
        private PermissionKit currentKit;

        /**
         * Runs initAsync and then init. openEditor calls get() on it first so the components exist
         * before they are filled.
         */
        private final Async<Void> editorAsyncLoader;

        KitEditor()  {
            setLayout(new GridBagLayout());
            BGSwingUtilites.wrapBorder(this, "Редактирование набора ограничений и разрешений");

            editorAsyncLoader =
                Async.of((ThrowingRunnable) this::initAsync).thenAccept((r) -> init());
        }

        /**
         * Loads what the layout needs. It fills the actions panel, creates the two parameter table
         * models (filled later by loadTableData), and loads contract labels through
         * ContractLabelService.
         */
        private void initAsync()
            throws Exception
        {
            actionsPanel.init( getContext().getModule(),0);
            actionsPanel.setData();

            objectParameterTableModel = new ContractParameterTableModel("userObjectParameterAccess");
            contractParameterTableModel = new ContractParameterTableModel("userContractParameterAccess");

            contractLabelTree = new ContractLabelTree();
            contractLabelTree.loadLabels(getContext().getPort(ContractLabelService.class, 0));
        }

        /**
         * Order matters. getActionGroupPanel and loadDomainTree must create actionGroupPanel and
         * domains before getTabbedPanel puts them into tabs, and loadTableData fills the models
         * built in initAsync.
         */
        private void init()
            throws Exception
        {
            actionsPanel.repaintTree();
            actionGroupPanel = getActionGroupPanel();
            loadDomainTree();
            // The domain tree root may be null. It is renamed only when present, but it is passed
            // to setData either way.
            Domain root = getContext().getPort(DomainService.class, 0).domainTree();
            if (root != null) {
                root.setTitle("Домены");
            }
            domains.setData(root);
            domains.expand();

            BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
            okCancel.getButtonOk().addActionListener(e -> save());
            // Cancel only hides the editor and leaves the fields as they are. The next openEditor
            // overwrites them.
            okCancel.getButton("cancel").addActionListener(e -> PermissionKitPanel.this.switchVisiblePanel(TABLE_PANEL));

            // gridy 0 with a RELATIVE gridx puts the general panel and the tabs side by side. The
            // general panel has weightx 0, so the tabs take the extra width, and the buttons below
            // span both columns.
            add(getGeneralPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

            add(getTabbedPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

            add(okCancel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));

            loadTableData();
        }

        private JPanel getGeneralPanel() {
            description.setLineWrap(true);
            description.setMargin( new Insets( 3, 3, 3, 3));

            // Fixes the description area's preferred and minimum size at 400x150. Its own
            // constraints give it the panel's extra height.
            Dimension dim  = new Dimension(400, 150);
            JScrollPane descriptionScroll = new JScrollPane(description);
            descriptionScroll.setPreferredSize(dim);
            descriptionScroll.setMinimumSize(dim);

            GridBagConstraints gbc = new GridBagConstraints(0,
                    GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(3, 3, 0, 3), 0, 0);

            JPanel panel = new JPanel( new GridBagLayout());
            panel.add( new JLabel( "Название набора"), gbc);
            panel.add( title, gbc);
            panel.add( new JLabel( "Описание набора"), gbc);
            panel.add( descriptionScroll, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            return panel;
        }

        private JPanel getTabbedPanel(){
            // The combo items come from the contract parameter model but the shared editor also
            // serves the object parameter table, so both tables offer the same choices.
            cellEditorComboBox.setModel(new DefaultComboBoxModel<>(contractParameterTableModel.getUserEditerItems()));

            BGUTable contractParameterTable = new BGUTable(contractParameterTableModel);
            contractParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            contractParameterTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
            contractParameterTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);

            BGUTable objectParameterTable = new BGUTable(objectParameterTableModel);
            objectParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            objectParameterTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
            objectParameterTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);

            // The tab order is actions, action groups, contract parameters, object parameters,
            // contract labels, then domains.
            JTabbedPane tabbedPanel = new JTabbedPane();
            tabbedPanel.add( actionsPanel, "Действия");
            tabbedPanel.add( actionGroupPanel, "Группы действий");
            tabbedPanel.add( new JScrollPane(contractParameterTable), "Доступ к параметрам договоров");
            tabbedPanel.add( new JScrollPane(objectParameterTable), "Доступ к параметрам объектов");
            tabbedPanel.add( new JScrollPane(contractLabelTree), "Метки договора");
            tabbedPanel.add( new JScrollPane(domains), "Домены");

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add( new JLabel("Выберите составляющие набора на вкладках ниже"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            panel.add( tabbedPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            return panel;
        }

        void openEditor( PermissionKit kit) {

            // This must come first, because listGroupActions, the parameter models and the trees
            // are created by the loader.
            editorAsyncLoader.get();
            currentKit = kit;
            if (currentKit == null)
                currentKit = new PermissionKit();
            // The branch tests the argument, not currentKit. A null argument clears every field
            // for a new kit, and a kit copies its values into them.
            if (kit == null) {
                title.setText( "");
                description.setText("");
                contractLabelTree.setSelectedIds( Collections.emptyList() );
                domains.setChecked( new HashSet<>());
                actionsPanel.setSelectedActions(Collections.emptyList());
                contractParameterTableModel.setValues(Collections.emptyList());
                objectParameterTableModel.setValues(Collections.emptyList());
                listGroupActions.setListValues("");
            } else {
                title.setText( currentKit.getTitle());
                description.setText(currentKit.getDescription());
                contractLabelTree.setSelectedIds( currentKit.getContractLabels() );
                domains.setChecked( new HashSet<>(currentKit.getDomenIds()));
                actionsPanel.setSelectedActions( currentKit.getActions());
                contractParameterTableModel.setValues(currentKit.getPids());
                objectParameterTableModel.setValues(currentKit.getContractObjects());
                // The group ids are passed to the list as text; groups with ids 4 and 7 become the
                // list [4, 7]. save parses them back with toIntegerList.
                listGroupActions.setListValues(Utils.toString(currentKit.getActionGroups().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList())));
            }

            switchVisiblePanel(EDITOR_PANEL);
        }

        void save() {
            if (currentKit==null)
                currentKit = new PermissionKit();
            
            // A blank title shows an error and returns before anything is copied or sent, leaving
            // the editor open.
            if (Utils.isBlankString( title.getText())) {
                ClientUtils.showErrorMessageDialog("Укажите имя набора!");
                return;
            }
            currentKit.setTitle( title.getText());
            currentKit.setDescription(description.getText());
            currentKit.setContractLabels( contractLabelTree.getSelectedIds() );
            // The checked domain ids are copied into a new list before being stored on the kit.
            currentKit.setDomenIds(new ArrayList<>(domains.getChecked()));
            currentKit.setActions( actionsPanel.getSelectedActions());
            currentKit.setContractObjects( Utils.toList(objectParameterTableModel.getValues()));
            currentKit.setPids( Utils.toList(contractParameterTableModel.getValues()));
            // Each chosen id is matched against the loaded groups, and ids with no match are
            // dropped. With [4, 7] chosen and only group 4 loaded, the kit gets just group 4.
            List<Integer> items = Utils.toIntegerList(listGroupActions.getListValues());
            List<BGSActionGroup> selectedGroups = new ArrayList<>();
            for(Integer id: items){
                for(BGSActionGroup actionGroup : bgsActionGroups){
                    if(id==actionGroup.getId())
                        selectedGroups.add(actionGroup);
                }
            }
            currentKit.setActionGroups(selectedGroups);

            // The returned id is stored on currentKit, so a new kit gets its id and the event
            // below carries it. A failed save leaves the editor open with its values.
            if (!tryCallBoolean(() -> currentKit.setId(roleService.updatePermissionKit(currentKit))))
                return;

            // After a successful save the table is reloaded, an UPDATE event is published with the
            // kit's id, and the editor is hidden.
            PermissionKitPanel.this.performAction("refresh");
            EventBus.publish( new PermissionKitUpdateEvent(currentKit.getId(), 0, PermissionKitUpdateEvent.EventType.UPDATE));

            switchVisiblePanel(TABLE_PANEL);
        }

        @SuppressWarnings("unchecked")
        private void loadDomainTree() {
            // The tree model gives leaf domains the leaf icon and all others the folder icon. The
            // data is set later in init.
            domains = new BGUCheckTree<>(
                    new BGCheckTreeModel<Domain>("domains", Domain.class) {
                        private final Icon folder = ClientUtils.getIcon("fugue/tree");
                        private final Icon leaf = ClientUtils.getIcon("fugue/leaf");

                        @Override
                        public Icon getIcon( Domain value) {
                            return isLeaf(value) ? leaf : folder;
                        }
                    });
        }

        private void loadTableData() {

            // Contract parameter access comes from UserService as JSON. The read and write
            // defaults pass 1 as the parseInteger fallback, and tryCall wraps the whole load,
            // including getString on a missing key.
            Async.of( (ThrowingRunnable) () -> PermissionKitPanel.this.tryCall( () ->
            {

                final JSONObject parameters = getContext()
                    .getPort(UserService.class).contractParameters(0);
                contractParameterTableModel
                    .setDefault(
                        Utils.parseInteger(parameters.getString("userDefaultRead"), 1),
                        Utils.parseInteger(parameters.getString("userDefaultWrite"), 1));

                contractParameterTableModel.setData(parameters.getJSONArray("contractParameters"));
            }) );

            // This load is separate from the one above. Object parameter access comes from an XML
            // request to the contract.object module's ParamTable action, and the model is filled
            // only when checkStatus accepts the reply.
            Async.of( (ThrowingRunnable) () ->
            {
                final Document doc = TransferManager
                    .getDocument(new Request().setModule("contract.object").setAction("ParamTable"));
                if (ClientUtils.checkStatus(doc)) {
                    PermissionKitPanel.this.tryCall( () ->
                    {
                        // Defaults are read from the table element's attributes, and each data/row
                        // under it becomes a model row.
                        final Element tableElement = XMLUtils.selectElement(doc, "//table");

                        objectParameterTableModel
                            .setDefault( Utils.parseInteger(tableElement.getAttribute("groupDefaultRead"), 1),
                                Utils.parseInteger(tableElement.getAttribute("groupDefaultWrite"), 1));
                        objectParameterTableModel.setData(XMLUtils.selectElements(tableElement, "data/row"));
                    });
                }


            });
        }




        /**
         * Fetches every action group from the role service, keeps them in bgsActionGroups for
         * save, and lists them for selection. A failure here is thrown out of init.
         */
        private JPanel getActionGroupPanel() throws Exception {
            JPanel panel = new JPanel(new GridBagLayout());

            listGroupActions = new BGControlPanelListSelect();

            bgsActionGroups = PermissionKitPanel.this.roleService.getBGSActionGroups();
            ClientUtils.buildList(listGroupActions.getList(), bgsActionGroups);

            panel.add(listGroupActions,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }
    }
}
