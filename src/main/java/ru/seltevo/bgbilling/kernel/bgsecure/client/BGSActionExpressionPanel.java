/*
 * Swing panel for managing extended actions, which are base service actions with a condition
 * added. The left side has a component combo box and a tree of that component's base actions. The
 * right side has a table of the extended actions for the selected tree node. The first refresh
 * loads the component list through ModuleService and calls "onComponentChage", which rebuilds the
 * tree. Every tree selection runs "loadExtensionDataList", which fills the table from RoleService.
 * The new and edit actions open ActionExpressionDataEditor, and it saves through
 * actionExpressionDataUpdate and reloads the table. Actions are invoked by name through
 * performAction, so the strings passed there must match the names registered in initActions.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;

public class BGSActionExpressionPanel extends BGUPanel {

    /**
     * Stays false until the first refresh has filled the component list, so later refreshes skip
     * reloading it. It is set only at the end of the async block, so if a service call throws
     * first it stays false and the next refresh tries again.
     */
    private boolean initActionsPanel;
    /**
     * Tree of ActionData nodes. Its whole model is replaced each time the selected component
     * changes.
     */
    private ActionTree actionTree;
    /**
     * The key of each KeyValue is the component id passed to RoleService. "kernel" is added first,
     * then installed modules, then installed plugins.
     */
    private BGUComboBox<KeyValue> components;
    /**
     * Shared by the table, the delete action and the edit dialog, so they all act on the same
     * selected row.
     */
    private ActionExpressionDataTableModel tableModel;

    public BGSActionExpressionPanel() {
        initActionsPanel = false;
        actionTree = new ActionTree();
        components = new BGUComboBox<>();
        tableModel = new ActionExpressionDataTableModel();
    }

    protected void jbInit() throws Exception {
        // Places the base-action tree panel on the left and the extended-action table on the
        // right.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(
                JSplitPane.HORIZONTAL_SPLIT,
                getActionTreePanel(),
                getActionTablePanel(), 400L);

        setLayout(new GridBagLayout());
        // Weights of 1 and fill BOTH let the split pane take all the space of this panel.
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
    }

    private JPanel getActionTreePanel() {
        //
        // Дерево действий
        //
        actionTree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Any selection change reloads the table. JTree.setModel clears the selection, so
        // rebuilding the tree can also run this, and a null selection path leaves the table empty.
        actionTree.addTreeSelectionListener(actionEvent -> {
            performAction("loadExtensionDataList");
        });

        //
        //  Выбор компонента
        //
        components.addItemListener(itemEvent -> {
            // Changing the selection fires DESELECTED for the old item and SELECTED for the new
            // one, so filtering on SELECTED rebuilds the tree only once.
            if (itemEvent.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                performAction("onComponentChage");
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Компонент:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,8,0,0), 0, 0));
        // gridy RELATIVE stacks label, combo box, label and tree as successive rows. Only the tree
        // row has vertical weight, so only it grows.
        panel.add(components, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,3,3,3), 0, 0));
        panel.add(new JLabel("Базовые действия:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,8,0,0), 0, 0));
        panel.add(new JScrollPane(actionTree), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,3,3,3), 0, 0));
        return panel;
    }

    private JPanel getActionTablePanel() {
        //
        // Таблица
        //
        BGUTable table = new BGUTable(tableModel);
        // Single selection lets delete and edit work on exactly one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleEdit(table, this);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Расширенные действия:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,8,0,0), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,3,3,3), 0, 0));
        return panel;
    }

    @Override
    protected void initActions() {
        // The refresh action does real work only on its first run, while initActionsPanel is
        // false.
        AbstractBGUPanel.BGActionRefresh refresh =
                new AbstractBGUPanel.BGActionRefresh(this, event -> {
                    if (initActionsPanel == false) {
                        Async.of((ThrowingRunnable) () -> {
                            ModuleService moduleService = getContext().getWebService(ModuleService.class, 0);
                            List<KeyValue> componentItems = new ArrayList<>();
                            // Each label is the title followed by the type in brackets. For
                            // example, a module titled "Cards" of type "module" shows as "Cards
                            // [module]".
                            componentItems.add(new KeyValue("kernel", "Ядро"));
                            moduleService.installedModuleList().forEach(module -> componentItems.add(new KeyValue(module.getName(), module.getTitle() + " [" + module.getType() + "]")));
                            moduleService.installedPluginList().forEach(plugin -> componentItems.add(new KeyValue(plugin.getName(), plugin.getTitle() + " [" + plugin.getType() + "]")));

                            components.setData(componentItems);

                            // Builds the tree for the item selected once the new list is in place.
                            performAction("onComponentChage");

                            // Reached only if every call above returned normally.
                            initActionsPanel = true;
                        });
                    }
                });

        AbstractBGUPanel.BGActionNew newAction =
            new AbstractBGUPanel.BGActionNew(this, e -> {
                // A tree node must be selected, and it must carry a non-zero service id. Nodes
                // with id 0 act only as groups and cannot get a condition.
                TreePath treePath = actionTree.getSelectionPath();
                if (treePath == null) {
                    ClientUtils.showErrorMessageDialog("Выберите базовое действие");
                    return;
                }
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                ActionData actionData = (ActionData) treeNode.getUserObject();
                if (actionData.getServiceId() == 0) {
                    ClientUtils.showErrorMessageDialog("Выберите базовое действие");
                    return;
                }

                // The new record copies the component and the service fields from the chosen base
                // action. Its title defaults to the base title plus " + условие". No id is set
                // here, and the editor fetches from the server only when the id is positive.
                ActionExpressionData data = new ActionExpressionData();
                data.setTitle(actionData.getTitle() + " + условие");
                // Assumes the combo box already holds data, which the first refresh provides.
                data.setComponentId(components.getSelectedItem().getKey());
                data.setServiceId(actionData.getServiceId());
                data.setServiceName(actionData.getServiceName());
                data.setServiceOperation(actionData.getServiceOperation());
                new ActionExpressionDataEditor("Редактор", data).open();
            });

        AbstractBGUPanel.BGActionEdit editAction = new AbstractBGUPanel.BGActionEdit(this, e ->
            showEditDialog(tableModel, ActionExpressionDataEditor.class, "Редактор расширенного действия"));

        AbstractBGUPanel.BGActionDelete deleteAction = new AbstractBGUPanel.BGActionDelete(this, e -> {
            // getSelectedRow returns null when no row is selected, and that case shows a message
            // instead of deleting.
            ActionExpressionData data = tableModel.getSelectedRow();
            if (data == null) {
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                return;
            }
            // After a confirmed delete on the server, the table is reloaded for the current tree
            // selection so the removed row disappears.
            if (ClientUtils.confirmDelete(data)) {
                getContext().getWebService(RoleService.class, 0).actionExpressionDataDelete(data.getId());
                performAction("loadExtensionDataList");
            }
        });

        // Fetches the root ActionData for the selected component key, mirrors its children into
        // tree nodes with buildTree, and installs the result as a new model.
        AbstractBGUPanel.BGDefaultAction onComponentChage = new AbstractBGUPanel.BGDefaultAction(this, "onComponentChage", "", e -> {
            KeyValue keyValue = components.getSelectedItem();
            ActionData actionData = getContext().getWebService(RoleService.class, 0).actionDataRoot(keyValue.getKey());
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(actionData);
            buildTree(rootNode);
            actionTree.setModel(new DefaultTreeModel(rootNode));
        });

        // Queries one service id for a service node. For a group node it queries every id in the
        // subtree. With no selection, or a node that does not hold ActionData, the table is set to
        // an empty list.
        AbstractBGUPanel.BGDefaultAction loadExtensionDataList = new AbstractBGUPanel.BGDefaultAction(this, "loadExtensionDataList", "", e -> {
            List<ActionExpressionData> data = new ArrayList<>();
            TreePath treePath = actionTree.getSelectionPath();
            if (treePath != null) {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                Object userObject = treeNode.getUserObject();
                if (userObject instanceof ActionData) {
                    ActionData actionData = (ActionData)userObject;
                    // если базовое действие
                    if (actionData.getServiceId() > 0) {
                        data = getContext().getWebService(RoleService.class, 0).actionExpressionDataList(components.getSelectedItem().getKey(), Arrays.asList(actionData.getServiceId()));
                    } else {
                        // For example, a group with id 0 whose children have ids 5 and 7 gives [0,
                        // 5, 7]. The group's own zero id is included.
                        List<Integer> serviceIds =  new ArrayList<>();
                        buildServiceIds(actionData, serviceIds);
                        data = getContext().getWebService(RoleService.class, 0).actionExpressionDataList(components.getSelectedItem().getKey(), serviceIds);
                    }
                }

            }
            tableModel.setData(data);
        });
    }

    /**
     * Depth-first, parent before children. Each node's own id is added even when it is 0, and a
     * null child list counts as a leaf.
     */
    private void buildServiceIds(ActionData actionData, List<Integer> serviceIds) {
        serviceIds.add(actionData.getServiceId());
        Optional.ofNullable(actionData.getChildren()).ifPresent(actionDatas -> actionDatas.forEach(child -> buildServiceIds(child, serviceIds)));
    }

    /**
     * Adds one child tree node per ActionData child and recurses, so the tree has the same shape
     * as the ActionData hierarchy. The parent node must already hold an ActionData as its user
     * object.
     */
    private void buildTree(DefaultMutableTreeNode parentNode) {
        ActionData parentActionData = (ActionData) parentNode.getUserObject();
        List<ActionData> actionDatas = parentActionData.getChildren();
        if (actionDatas != null) {
            for (ActionData actionData : actionDatas) {
                DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(actionData);
                parentNode.add(treeNode);
                buildTree(treeNode);
            }
        }
    }


    class ActionTree extends JTree {
        public ActionTree() {
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            // The root stays visible so it can be selected, and selecting it lists the extended
            // actions of the whole component.
            setRootVisible(true);
            setShowsRootHandles(true);
            // Single selection keeps getSelectionPath unambiguous for the new action and for the
            // table loader.
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            setCellRenderer(new ActionTreeCellRenderer());
        }
    }

    class ActionTreeCellRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The super call sets icons, colours and selection state. Only the text is replaced
            // afterwards, and the returned component is this renderer.
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
            if (userObject instanceof ActionData) {
                ActionData actionData = (ActionData) userObject;
                // Service nodes get their id appended. For example, title "Create" with service id
                // 12 renders as "Create [ID#12]", while a group node with id 0 shows just its
                // title.
                setText(actionData.getTitle() + (actionData.getServiceId() > 0 ? " [ID#" + actionData.getServiceId() + "]": ""));
            }
            return component;
        }
    }

    class ActionExpressionDataTableModel extends BGTableModel<ActionExpressionData> {

        public ActionExpressionDataTableModel() {
            super(ActionExpressionDataTableModel.class.getName());
        }

        /**
         * Columns are bound by property name, "title" and "serviceExpression", after the id
         * column. The third argument of the expression column is -1, unlike the 800 given for the
         * title column.
         */
        protected void initColumns() {
            addColumnId();
            addColumn("Название", 300, 400, 800, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Условние", 200, 300, -1, "serviceExpression", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }


    /**
     * Only the title and the condition can be edited. The component, the service id, the service
     * name and the operation are shown read-only in bold.
     */
    public class ActionExpressionDataEditor extends BGEditorDialog<ActionExpressionData> {

        private Font font;
        private Color bgColor;
        private BGTextField title;
        private BGTextField componentName;
        private BGTextField serviceId;
        private BGTextField serviceName;
        private BGTextField serviceOperation;
        private BGTextField serviceExpression;

        public ActionExpressionDataEditor(String title, ActionExpressionData data)
        {
            super(title, data);
            // "this." is needed because the constructor parameter named title hides the field.
            this.title = new BGTextField(50);
            componentName = new BGTextField(30);
            serviceId = new BGTextField(10);
            serviceName = new BGTextField(50);
            serviceOperation = new BGTextField(50);
            serviceExpression = new BGTextField(50);

            // A throwaway text field provides the default background and font for the read-only
            // fields. The font is made bold and 1.2 times larger, so 12 pt becomes 14.4 pt.
            BGTextField bgTextField = new BGTextField();
            bgColor = bgTextField.getBackground();
            font  = bgTextField.getFont();
            font = font.deriveFont(Font.BOLD).deriveFont(font.getSize2D() * 1.2f);
        }

        public void doDialogPanel() {
            title.setHorizontalAlignment(JTextField.CENTER);
            serviceExpression.setHorizontalAlignment(JTextField.CENTER);

            serviceName.setHorizontalAlignment(JTextField.CENTER);
            serviceName.setEditable(false);
            serviceName.setBackground(bgColor);
            serviceName.setFont(font);
            serviceOperation.setHorizontalAlignment(JTextField.CENTER);
            serviceOperation.setEditable(false);
            serviceOperation.setBackground(bgColor);
            serviceOperation.setFont(font);

            panel.add(getComponentActionIdPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Сервис:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(serviceName, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Операция:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(serviceOperation, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Условие:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(serviceExpression, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            // An existing record is reloaded from the server by id before the fields are filled,
            // so the dialog shows the stored values rather than the table row's copy.
            if (data.getId() > 0) {
                BGSActionExpressionPanel.this.tryCall(() -> this.data = BGSActionExpressionPanel.this.getContext().getWebService(RoleService.class, 0).actionExpressionDataGet(this.data.getId()));
            }

            // Runs after the possible reload, so it reads whichever object this.data now points
            // to.
            title.setText(data.getTitle());
            componentName.setText(data.getComponentId());
            // Converts the numeric service id to text.
            serviceId.setText(String.valueOf(data.getServiceId()));
            serviceName.setText(data.getServiceName());
            serviceOperation.setText(data.getServiceOperation());
            serviceExpression.setText(data.getServiceExpression());
        }

        public boolean doApply() throws Exception {
            // Both the title and the condition must be non-empty. Either failure shows a message
            // and returns false.
            if (Utils.isEmptyString(title.getText())) {
                ClientUtils.showErrorMessageDialog("Введите название");
                return false;
            }
            if (Utils.isEmptyString(serviceExpression.getText())) {
                ClientUtils.showErrorMessageDialog("Введите условие");
                return false;
            }

            // Only the two editable fields are copied back. The component and service fields keep
            // the values the record already had.
            data.setTitle(title.getText());
            data.setServiceExpression(serviceExpression.getText());

            // One call, actionExpressionDataUpdate, saves both new and existing records. The
            // reload runs only if the update returns without throwing, because a throw leaves the
            // lambda before that line.
            return BGSActionExpressionPanel.this.tryCallBoolean(() -> {
                BGSActionExpressionPanel.this.getContext().getWebService(RoleService.class, 0).actionExpressionDataUpdate(data);
                BGSActionExpressionPanel.this.performAction("loadExtensionDataList");
            });

        }

        /**
         * Builds a single row with gridx RELATIVE, placing the read-only component name and
         * service id side by side above the other fields.
         */
        private JPanel getComponentActionIdPanel() {
            componentName.setHorizontalAlignment(JTextField.CENTER);
            componentName.setEditable(false);
            componentName.setBackground(bgColor);
            componentName.setFont(font);

            serviceId.setHorizontalAlignment(JTextField.CENTER);
            serviceId.setEditable(false);
            serviceId.setBackground(bgColor);
            serviceId.setFont(font);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Компонент:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(componentName, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(new JLabel("ID#:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
            // A weightx of 0 keeps the id field at its preferred width, so the component name
            // field takes any extra width.
            panel.add(serviceId, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            return panel;
        }
    }

}
