/*
 * Shows, for one contract object, a summary table of the entities of every module attached to it,
 * plus one tab per module whose client package provides a ServicePropertiesPanel class. setData
 * fetches the module list from ContractObjectService, flattens each module's entities into table
 * rows, then loads each panel class by reflection and adds it as a tab. A ClientContext is pushed
 * around each panel's construction and init. Switching tabs either reloads the summary or lets the
 * chosen module panel fill the module toolbar and load its data, and toolbar actions go to the
 * selected module panel. The ignoreStateChange flag mutes the tab listener while tabs are added or
 * removed in code.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import seltevo.billing.module.services.ServicePanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

public class ObjectModuleEditor
    extends BGPanel
{
    private BGDialogToolBar propertyToolBar;
    private BGDialogToolBar moduleToolBar;
    private JTabbedPane tabPanel;
    
    private ObjectModuleTableModel tableModel;
    private BGUTable table;
    
    /**
     * While true, the tab change listener returns at once. It is set around each addTab and
     * removeTabAt, so rebuilding the tabs does not start data loads.
     */
    private boolean ignoreStateChange = false;

    public ObjectModuleEditor()
    {
        super();
        
        propertyToolBar = new BGDialogToolBar();
        moduleToolBar = new BGDialogToolBar();
        tabPanel = new JTabbedPane();
        tableModel = new ObjectModuleTableModel();
        table = new BGUTable(tableModel);
        
        jbInit();
    }

    private void jbInit()
    {
        tabPanel.addTab("Сводная", new JScrollPane(table));
        
        propertyToolBar.setOrientation(JToolBar.VERTICAL);
        propertyToolBar.setMargin(new Insets(5,5,0,5));
        propertyToolBar.setBorderPainted(false);
        propertyToolBar.setFloatable(false);
        moduleToolBar.setOrientation(JToolBar.VERTICAL);
        moduleToolBar.setMargin(new Insets(5,5,0,5));
        moduleToolBar.setBorderPainted(false);
        moduleToolBar.setFloatable(false);
        
        // Any selected tab that is not a JScrollPane is cast to ServicePanel, so every tab besides
        // the summary must be a ServicePanel or the cast throws.
        tabPanel.addChangeListener(e->{
            if(ignoreStateChange)
            {
                return;
            }
            
            Component selectedComponent = tabPanel.getSelectedComponent();
            if(selectedComponent instanceof JScrollPane)
            {
                // The summary tab is the only JScrollPane tab, and selecting it reloads the whole
                // editor through trySetData.
                trySetData();
            }
            else
            {
                ((ServicePanel) selectedComponent).initModuleToollBar(moduleToolBar);
                ((ServicePanel) selectedComponent).trySetData();
            }
        });
        
        buildPropertyToolBar();
        
        JPanel toolBarPanel = new JPanel(new GridBagLayout());
        toolBarPanel.add(propertyToolBar,       new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        toolBarPanel.add(moduleToolBar,       new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        setLayout(new GridBagLayout());
        add(toolBarPanel,       new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        add(tabPanel,       new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }
    
    private void buildPropertyToolBar()
    {
        // Both toolbars share one listener, which routes each action by the tab selected at the
        // time it fires.
        ActionListener actionListener = new PropertyToolBarActionListener();
        propertyToolBar.setDefaultButtons(actionListener);
        propertyToolBar.setToolBar(new String[] { "newItem", "editItem", "deleteItem", "separator", "refresh" });
        
        moduleToolBar.setActionListener(actionListener);
    }
    
    /**
     * Скрываем вкладки редактора если id null.
     */
    public void setId(String id)
    {
        super.setId(id);
        
        // A non-null id keeps the existing tabs until setData rebuilds them.
        if(id == null)
        {
            hideEditors();
        }
    }

    public void hideEditors()
    {
        // Counts down from the last tab to index 1, so each removal leaves the remaining indices
        // unchanged and the summary tab at 0 always stays. With 3 tabs it removes index 2, then 1.
        for(int i = tabPanel.getTabCount() - 1; i > 0; --i)
        {
            ignoreStateChange = true;
            tabPanel.removeTabAt(i);
            ignoreStateChange = false;
        }
    }
   
    /**
     * Для каждого модуля пробуем создать редактор.
     * Отображаем имя модуля и редактор.
     */
    public void setData() throws Exception 
    {
        // A null id or "0" means there is no object. The method returns before clearing tabs, so
        // the table keeps its previous rows.
        if(id == null || id.equals("0"))
        {
            return;
        }
        // Removes the old module tabs first, so calling setData again does not duplicate them.
        hideEditors();
        
        ContractObjectService contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        List<ContractObjectModuleDTO> objectModules = contractObjectService.contractObjectModuleList(getContractId(), Utils.parseInt(id));
        
        List<ModuleEntityItem> list = new ArrayList<>();
        
        objectModules.forEach(objectModule -> {
            // A module whose entity list is null adds no rows. Every other entity becomes one row
            // tagged with its module's title. Modules with 2 and 0 entities give 2 rows.
            list.addAll(Optional.ofNullable(objectModule.getModuleEntities()).orElse(Collections.emptyList()).stream()
                    .map(moduleEntity -> new ModuleEntityItem(objectModule.getTitle(), moduleEntity)).toList());
        });
        
        tableModel.setData(list);
        
        for(ContractObjectModuleDTO objectModule : objectModules)
        {
            try
            {
                // The panel class name is the module's client package plus
                // ".ServicePropertiesPanel". If that class is missing, an error dialog is shown
                // and the module gets no tab.
                Class<?> clazz = Class.forName(objectModule.getClientPackage() + ".ServicePropertiesPanel");
                
                // The resource bundle name passed to the context is the panel's package plus
                // ".setup".
                String rb_name = clazz.getPackage().getName() + ".setup";
                ClientContext context = new ClientContext(objectModule.getModule(), objectModule.getModuleId(), getContractId(), Utils.parseInt(id), rb_name);
                // The context stays pushed only during construction and init. The finally block
                // pops it even when they throw, so pushes and pops stay balanced.
                ClientContext.push(context);
                try
                {
                    ServicePanel servicePanel = (ServicePanel) clazz.getConstructor().newInstance();
                    servicePanel.setContext(context);
                    servicePanel.init(getContractId(), objectModule.getModuleId(), Utils.parseInt(id));
                    ignoreStateChange = true;
                    tabPanel.addTab(objectModule.getTitle(), servicePanel);
                    ignoreStateChange = false;
                }
                catch(Exception ex)
                {
                    // A panel that fails to build or init gets no tab, but the loop goes on with
                    // the next module.
                    ClientUtils.showErrorMessageDialog(ex);
                }
                finally
                {
                    ClientContext.pop();
                }                
            }
            catch(ClassNotFoundException e)
            {
                ClientUtils.showErrorMessageDialog("Класс "+objectModule.getClientPackage()+".ServicePropertiesPanel не найден!");
                continue;
            }
        }
        // Leaves the summary tab selected once the module tabs are rebuilt.
        tabPanel.setSelectedIndex(0);
    }

    class ObjectModuleTableModel
        extends BGTableModel<ModuleEntityItem>
    {
        public ObjectModuleTableModel()
        {
            super(ObjectModuleTableModel.class.getName());
        }
        
        protected void initColumns()
        {
            // The fourth argument of each column names the ModuleEntityItem property it shows:
            // module, data, period and comment.
            addColumn("Модуль", 150, 150, 250, "module", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Сущность", 150, 200, -1, "data", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Период", 150, 180, 200, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", 100, 150, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }
    
    class PropertyToolBarActionListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            Component selectedComponent = tabPanel.getSelectedComponent();
            // When the summary tab is selected, toolbar actions are ignored.
            if(selectedComponent instanceof ServicePanel)
            {
                ((ServicePanel) selectedComponent).actionPerformed(e);
            }
        }
    }
    
    /**
     * One read-only summary row. All four fields are set once in the constructor.
     */
    public class ModuleEntityItem
    {
        private String module;
        private String data;
        private String comment;
        private String period;
        
        public ModuleEntityItem(String module, ModuleEntity entity)
        {
            super();
            this.module = module;
            this.data = entity.getName() + ": " + entity.getData();
            this.period = entity.getPeriod();
            this.comment = entity.getComment();
        }

        /**
         * @return module
         */
        public String getModule()
        {
            return module;
        }

        /**
         * @return data
         */
        public String getData()
        {
            return data;
        }

        /**
         * @return comment
         */
        public String getComment()
        {
            return comment;
        }

        /**
         * @return period
         */
        public String getPeriod()
        {
            return period;
        }
        
        
    }
}
