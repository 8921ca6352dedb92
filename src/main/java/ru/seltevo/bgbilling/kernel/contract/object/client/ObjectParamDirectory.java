/*
 * Lists contract-object parameter definitions in a single-selection table loaded from the
 * "DirectoryContractObjectAttr" data source, with refresh, new, edit and delete actions. New and
 * edit open ObjectParamEditor. For an existing definition it reloads the record from
 * ContractObjectService by id, edits type, title, comment and history flag, saves through the
 * service and refreshes the directory. Delete asks for confirmation, calls the service, then
 * refreshes. The service is looked up on first use and cached in a field.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;

public class ObjectParamDirectory
    extends BGUPanel
{

    private BGDataSourceTableModel tableModel;
    private ContractObjectService contractObjectService;

    public ObjectParamDirectory()
    {
        super();
                
        // The table built in jbInit and every action share this model, and edit and delete read
        // the selected row from it.
        tableModel = new BGDataSourceTableModel("DirectoryContractObjectAttr");
        
    }

    protected void jbInit()
    {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        setLayout(new GridBagLayout());
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        
        
        // Binds the table's edit gesture to the action registered under "edit", so it opens the
        // same editor as the Edit action.
        BGSwingUtilites.handleEdit(table, this, "edit");
    }

    private ContractObjectService getContractObjectService()
    {
        // The first call looks up the service and later calls reuse the cached instance.
        if(contractObjectService == null)
            contractObjectService = getContext().getWebService(ContractObjectService.class);
        
        return contractObjectService;
    }
    
    protected void initActions()
    {
        // Refresh reloads every row from the data source through the kernel context, passing null
        // as the second argument.
        new AbstractBGUPanel.BGActionRefresh(this, e->tableModel.loadData(getKernelContext(), null));
        
        // The editor gets a fresh bean. doDialogPanel loads server data only when the id is
        // positive, so a bean with a non-positive id is edited as a new parameter.
        new AbstractBGUPanel.BGActionNew(this, e -> new ObjectParamEditor("Редактор параметра объекта", 
                new ObjectParameterGroupAttr()).open());
        
        new AbstractBGUPanel.BGActionEdit(this, e -> {
            // With no row selected this is null and no dialog opens.
            ObjectParameterGroupAttr contractObjectParam = tableModel.getSelectRow(ObjectParameterGroupAttr.class);
            if(contractObjectParam != null)
                new ObjectParamEditor("Редактор параметра объекта", contractObjectParam).open();
        });
        
        new AbstractBGUPanel.BGActionDelete(this, e -> {
            ObjectParameterGroupAttr contractObjectParam = tableModel.getSelectRow(ObjectParameterGroupAttr.class);
            if(contractObjectParam != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        "Удалить параметр?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                // The table is not edited directly. After deleting by id, the refresh action
                // reloads all rows.
                getContractObjectService().objectParamDelete(contractObjectParam.getId());
                performAction("refresh");
            }
        });
    }
    
    class ObjectParamEditor
        extends BGEditorDialog<ObjectParameterGroupAttr>
    {
        /**
         * Holds the parameter types. The selected item's id is what doApply stores with setType.
         */
        private BGUComboBox<IdTitle> type_CB = new BGUComboBox<>();
        private JCheckBox history = new JCheckBox("история");
        private BGTextField title = new BGTextField(40);
        private JTextArea comment = new JTextArea(3, 40);
        
        public ObjectParamEditor(String title, ObjectParameterGroupAttr data)
        {
            super(title, data);
        }
        
        @Override
        public void doDialogPanel()
        {
            comment.setLineWrap(true);
            comment.setMargin(new Insets(3, 3, 3, 3));
            
            panel.add(new JLabel("Тип:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
            panel.add(type_CB, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            
            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
            panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
            
            panel.add(history, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
            
            // The list order sets the default selection. Index 0 (id 1) is preselected for a new
            // parameter.
            type_CB.setData(Arrays.asList(new IdTitle(1, "текст"), new IdTitle(4, "список"), new IdTitle(5, "дата"), 
                    new IdTitle(8, "адрес"), new IdTitle(3, "флаг")));
            
            // Resets every field before any load, so a new parameter starts from a blank form.
            title.setText("");
            comment.setText("");
            type_CB.setSelectedIndex(0);
            history.setSelected(false);
            
            if(data.getId() > 0)
            {
                try
                {
                    // Replaces data with the server copy, so doApply writes its changes onto the
                    // stored record rather than onto the table row.
                    data = getContractObjectService().objectParamGet(data.getId());
                    title.setText(data.getTitle());
                    ClientUtils.setComboBoxSelection(type_CB, data.getType());
                    comment.setText(data.getComment());
                    history.setSelected(data.isHistory());
                    
                    // An existing parameter's type is locked, so the type can be chosen only when
                    // a parameter is created.
                    type_CB.setEnabled(false);
                }
                catch(Exception e)
                {
                    // On a load failure the dialog stays open, and the fields keep whatever was
                    // filled in before the error.
                    ClientUtils.showErrorMessageDialog(e);
                }
            }
                    
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // A blank title stops the save: the method returns false without calling the service.
            if(Utils.isBlankString(title.getText()))
            {
                ClientUtils.showErrorMessageDialog("Введите название!");
                return false;
            }
            
            data.setTitle(title.getText());
            data.setType(type_CB.getSelectedItem().getId());
            data.setComment(comment.getText());
            data.setHistory(history.isSelected());
            
            try
            {
                // The same update call saves both new and existing parameters, and the outer
                // directory is refreshed on success. A BGException is shown and returns false,
                // while other exceptions propagate through the throws clause.
                getContractObjectService().objectParamUpdate(data);
                ObjectParamDirectory.this.performAction("refresh");
            }
            catch(BGException e)
            {
                ClientUtils.showErrorMessageDialog(e);
                return false;
            }
            
            return true;
        }
        
    }
}
