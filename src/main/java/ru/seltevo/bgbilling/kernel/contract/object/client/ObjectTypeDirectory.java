/*
 * A Swing panel that lists contract object types in a single-selection table and lets the user
 * add, edit and delete them through a ContractObjectService fetched lazily from the panel's
 * context. setData refills the table model from objectTypeList(false), and it runs again after
 * every delete and every successful apply. Editing and creating share one nested dialog. It fills
 * its fields from an ObjectType and loads the module list from ModuleService. On apply it writes
 * the fields back into that same object, sends it to objectTypeUpdate and refreshes the table.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ObjectTypeDirectory
    extends BGPanel
{
    /**
     * Backs the table. Both deleteItem and editItem read the current selection through it.
     */
    private ObjectTypeTableModel objectTypeTableModel;
    /**
     * Stays null until the first getContractObjectService call, then holds that instance.
     */
    private ContractObjectService contractObjectService;
    
    public ObjectTypeDirectory()
    {
        objectTypeTableModel = new ObjectTypeTableModel();
        // Runs after the model exists, because jbInit builds the table from it.
        jbInit();
    }
    
    private void jbInit()
    {
        BGUTable table = new BGUTable(objectTypeTableModel);
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Mouse clicks routed through handleLDMouseClicked open the editor for the selected row.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem() );
        
        setLayout(new GridBagLayout());
        add(new JScrollPane(table),new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }
    
    public void setData() throws Exception
    {
        // Replaces every row with the service result. Service errors propagate to the caller, so
        // deleteItem and doApply are what turn them into dialogs or exceptions.
        objectTypeTableModel.setData(getContractObjectService().objectTypeList(false));
    }
    
    public void deleteItem()
    {
        // Null means no row is selected. In that case the method does nothing and shows no
        // message, unlike editItem.
        ObjectType objectType = objectTypeTableModel.getSelectedRow();
        if(objectType != null)
        {
            if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить тип?","Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                try
                {
                    getContractObjectService().objectTypeDelete(objectType.getId());
                    objectType = null;
                    // The reload drops the deleted row from the table. An exception from the
                    // delete or from the reload ends up in the error dialog below rather than
                    // being thrown.
                    setData();
                }
                catch(Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }
    
    public void editItem()
    {
        // The editor receives the selected row's own object, so doApply changes that instance
        // before the server call. With no selection the user sees an error message instead.
        objectTypeTableModel.optSelectedRow()
            .ifPresentOrElse(ot -> new ObjectTypeEditor("Редактор типа объекта", ot).open(),
                             ()-> ClientUtils.showErrorMessageDialog("Выберите тип для редактирования"));
    }
    
    public void newItem()
    {
        // A blank ObjectType goes through the same editor, so a new type is saved by the same
        // objectTypeUpdate call as an edited one.
        new ObjectTypeEditor("Новый тип объекта", new ObjectType()).open();
    }
    
    private ContractObjectService getContractObjectService()
    {
        if(contractObjectService == null)
        {
            // The second argument is always 0 here, matching the ModuleService lookup in the
            // editor.
            contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        }
        return contractObjectService;
    }
    
    class ObjectTypeTableModel
        extends BGTableModel<ObjectType>
    {
        public ObjectTypeTableModel()
        {
            super(ObjectTypeTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            // Each column's string argument matches an ObjectType accessor that the editor also
            // uses (title, nameMakros, comment, hidden). The comment column passes -1 for all
            // three numbers, while the others pass fixed values.
            addColumn("Название",       100, 300,  500, "title",  true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Макрос",         100, 500,  800, "nameMakros", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий",    -1,  -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Скрытый",     80,   80,  80, "hidden", true);
        }
    }
    
    class ObjectTypeEditor
            extends BGEditorDialog<ObjectType>
    {
        /**
         * The dialog's controls are created with the editor and filled from data only in
         * doDialogPanel.
         */
        private BGTextField titleField = new BGTextField(40);
        private BGTextField macrosField = new BGTextField(40);
        private BGTextArea commentTextArea = new BGTextArea(4, 40);
        private JCheckBox hiddenCheckBox = new JCheckBox("Скрыт");
        private BGControlPanelListSelect modules = new BGControlPanelListSelect();
        
        public ObjectTypeEditor(String title, ObjectType data)
        {
            super(title, data);
        }
        
        @Override
        public void doDialogPanel()
        {
            // A single row of two equal-width halves with a 10-pixel gap: text fields on the left,
            // modules on the right.
            panel.setLayout(new GridLayout(1,2,10,0));
            panel.add(getLeftPanel());
            panel.add(getRightPanel());
            try
            {
                // The module list is fetched every time the dialog panel is built. If the fetch
                // fails, an error dialog is shown and the editor still opens with an empty module
                // list and its other fields filled.
                List<BGModule> moduleList = ObjectTypeDirectory.this.getContext().getPort
                        (ModuleService.class, 0).moduleList();
                ClientUtils.buildList(modules.getList(), moduleList);
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            
            titleField.setText(data.getTitle());
            macrosField.setText(data.getNameMakros());
            commentTextArea.setText(data.getComment());
            hiddenCheckBox.setSelected(data.isHidden());
            // The object's module list is converted with Utils.toString before being handed to the
            // selector, which then marks those modules.
            modules.setListValues(Utils.toString(data.getModuleList()));

        }

        private JPanel getLeftPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название: "), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            panel.add(titleField, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add(new JLabel("Макрос: "), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            panel.add(macrosField, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            panel.add(new JLabel("Комментарий: "), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            // The comment area sits in a 400x80 scroll pane and is the only left-side component
            // with vertical weight 1, so it takes any extra height.
            panel.add(BGSwingUtilites.wrapScrollPane(commentTextArea, 400, 80), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add(hiddenCheckBox, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }
        
        private JPanel getRightPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Модули: "), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
            panel.add(modules, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }
        
        @Override
        public boolean doApply() throws Exception
        {
            String title = titleField.getText();
            // A blank title stops the apply with false before anything is written into data, so a
            // rejected attempt leaves the object unchanged.
            if(Utils.isBlankString(title))
            {
                ClientUtils.showErrorMessageDialog("Введите название!");
                return false;
            }
            data.setTitle(title);
            data.setNameMakros(macrosField.getText());
            data.setComment(commentTextArea.getText());
            data.setHidden(hiddenCheckBox.isSelected());
            // getListIds takes the ids of the modules chosen in the selector, the counterpart of
            // setListValues above.
            data.setModuleList(modules.getListIds());
            
            try
            {
                // The table reloads only after the update succeeds. Only BGException is turned
                // into a message and a false result; any other exception from the update or the
                // reload leaves doApply through its throws clause.
                ObjectTypeDirectory.this.getContractObjectService().objectTypeUpdate(data);
                ObjectTypeDirectory.this.setData();
                return true;
            }
            catch (BGException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            return false;
        }
    }
}
