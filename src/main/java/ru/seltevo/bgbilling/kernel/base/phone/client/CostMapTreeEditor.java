/*
 * Shows the prefix tree of the cost map that is selected in serviceConfigCostMap's table as a
 * searchable tree table, with an editor below it that holds three forms: one for a single code and
 * cost, one for import from a file or the clipboard, and one for export to a file. setData is the
 * central reload. It reads the map's JSON from costMapTree, rebuilds the CostMapItem tree and
 * reselects the code left in selectedCode. The forms send "CostMap" requests in module
 * "base.phone" keyed by currentMapId. That id stays -1 until setData has loaded a map, so a map
 * must be loaded before any form is used.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.IntTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.PhoneService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

/**
 * Panel named "tree" whose nested forms share currentMapId, selectedCode and the tree model with
 * the outer panel.
 */
class CostMapTreeEditor extends BGUPanel
{
    private final ServiceConfigCostMap serviceConfigCostMap;
    /**
     * Id of the loaded map, sent as "costMapId" in every request and export call; it is -1 until
     * the first successful setData.
     */
    private int currentMapId = -1;
    
    private BGUTreeTable treeTable;
    private BGTreeTableModel<CostMapItem> model;
    private BGEditor editor;
    /**
     * Code to reselect after the next reload. Saving an item sets it to the saved code, and
     * deleting sets it to the parent's code; setData consumes it and resets it to null.
     */
    private String selectedCode = null;
    /**
     * Supplies the JSON text of a map by id; setData parses it on every reload.
     */
    private CostMapTree costMapTree;

    /**
     * Only stores the two collaborators and names the panel; the widgets are created in jbInit.
     */
    public CostMapTreeEditor( ServiceConfigCostMap serviceConfigCostMap, CostMapTree costMapTree)
    {
        super(new GridBagLayout());
        this.serviceConfigCostMap = serviceConfigCostMap;
        this.costMapTree = costMapTree;

        setName("tree");
    }

    @Override
    protected void jbInit()
    {
        // Column 0 is declared with no property name, so its text comes from the getValue
        // override; the other columns pass "cost" and "title" to the base model.
        model = new BGTreeTableModel<CostMapItem>("phoneCode")
        {                       
            @Override
            protected void initColumns()
            {
                addColumn("Префикс", CostMapItem.class, -1, 300, -1, null, false);                     
                addColumn("Цена", 200, 200, 200, "cost", false, DecimalTableCellRenderer.DEFAULT());
                addColumn("Название", -1, 300, -1, "title", false);
            }
            
            @Override
            public Object getValue(CostMapItem val, int column )
                throws Exception
            {
                switch(column)
                {
                    case 0:
                        // The root is compared by identity, so only the model's actual root object
                        // gets the fixed caption.
                        if (val == root) {
                            return "Префиксы";
                        }
                        // For code "7495" and destination "Moscow" this gives "7495 Moscow".
                        // fillTree reads "dest" with optString, so loaded items never have a null
                        // destination; an empty one shows as the code followed by a single space.
                        return val.getCode()+( val.getDestination() != null ? " "+val.getDestination() : "");
                    default:
                        return super.getValue(val, column );
                }
            }
        };

        treeTable = new BGUTreeTable(model);

        // Each form is registered in the editor, which stays hidden until a form opens and sets it
        // visible.
        editor = new BGEditor();
        editor.addForm(new CostMapTreeItemEditor());
        editor.addForm(new CostMapImport());
        editor.addForm(new CostMapExport());
        editor.setVisible(false);
        editor.setBorder(new BGTitleBorder(" Редактирование "));

        BGDialogToolBar toolBar = new BGDialogToolBar();
        // Every toolbar button forwards its action command to editor.performAction. That lets the
        // buttons reach the actions the forms below register by name, such as "import" and
        // "export"; IMPORT and EXPORT are added to the default buttons.
        toolBar.setDefaultButtons( e->editor.performAction(e.getActionCommand()),
                BGDialogToolBar.ButtonData.IMPORT, BGDialogToolBar.ButtonData.EXPORT);
        toolBar.setFloatable(false);
        toolBar.compact();
        add(toolBar,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(3, 3, 0, 3), 0, 0));
        
        BGTextField find = new BGTextField(20);
        JPanel panel = new JPanel(new GridBagLayout());
        BGButton findButton = new BGButton("Найти");
        panel.add(find, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));        
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        
        ActionListener actionListener;
        // The same listener is attached to the search field below, so pressing Enter there runs
        // the same search as the button.
        findButton.addActionListener(actionListener = e->{
            String text = find.getText();
            
            CostMapItem root = model.getRoot();
            // The returned array is used as a path from the root down to the found item, which is
            // why it can be passed straight to TreePath.
            CostMapItem[] items = root.findCodePath(text);
            
            if (items.length > 0) {
                treeTable.scrollPathToVisible(new TreePath(items));
                
                // The path is expanded, selected and then scrolled into view, so the found row
                // ends up visible and highlighted.
                final TreePath path = new TreePath(items);
                treeTable.expandPath(path);
                treeTable.setSelectionPath(path);
                treeTable.scrollPathToVisible(path);
            }
        });
        find.addActionListener(actionListener);
        
        add(panel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 0, 3), 0, 0));
        add(new JScrollPane(treeTable),
                new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 0, 3), 0, 0));
        add(editor,
                new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 0, 3), 0, 0));

        // EventHandler calls treeTable.setEnabled with the event's old value. When editing starts
        // (false to true) the old value is false, so the table is disabled. When editing ends
        // (true to false) the table is enabled again, which stops the selection from changing
        // while a form is open.
        editor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, treeTable,
                "enabled", "oldValue"));

        // After any form's ok, the whole tree is reloaded from costMapTree, so changes made on the
        // server show up.
        editor.addActionListener("ok", e->setData());

        BGButton close = new BGButton("Закрыть");
        close.addActionListener(e->performActionClose());
        add(close,
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 3, 3, 3), 0, 0));    
    }   

    @Override
    protected void initActions()
    {}

    /**
     * Reloads the tree for the map selected in the outer table and does nothing when no row is
     * selected. The order matters: currentMapId is set first, the new tree replaces the model's
     * data, and only then is selectedCode resolved against the new root.
     */
    public void setData(){
        CostMap costMap = serviceConfigCostMap.table.model.getSelectedRow();
        if(costMap != null){
            currentMapId = costMap.getId();
            // A new root is built on every reload, so items from the previous map are not reused.
            CostMapItem root = new CostMapItem();
            try {
                // The top JSON node fills the root itself, and its "childs" become the first
                // level. If parsing or filling throws, the error dialog is shown and the nodes
                // filled before the failure are still placed into the model.
                fillTree(root,new JSONObject(costMapTree.get(currentMapId)));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            } 
            if(root != null){
                model.setData(root);
                if (selectedCode != null) {
                    // findCodePath always holds the root, so a code that is gone selects its
                    // longest remaining prefix, or the root.
                    TreePath path = new TreePath(model.getRoot().findCodePath(selectedCode));
                    treeTable.expandPath(path);
                    treeTable.setSelectionPath(path);
                    treeTable.scrollPathToVisible(path);
                }    
                // Cleared even when nothing was pending, so a later plain reload keeps the default
                // selection.
                selectedCode = null;
                performActionOpen();
            }
        }
    }

    /**
     * Fills item from one JSON node and recurses into "childs" in array order. Missing optional
     * fields default to 0, "" or a zero cost. "destId" is read with getInt, so a node without it
     * throws and stops the whole load.
     */
    private void fillTree(CostMapItem item,JSONObject json){
        item.setId(json.optInt("id"));
        item.setCode(json.optString("code"));
        item.setTitle(json.optString("title"));
        item.setCost(json.optBigDecimal("cost", BigDecimal.ZERO));
        item.setDestination(json.optString("dest"));
        item.setDestinationId(json.getInt("destId"));
        JSONArray array = json.optJSONArray("childs");
        if(array != null){
            for(int index=0;index<array.length();++index){
                CostMapItem childCostMapItem = new CostMapItem();
                fillTree(childCostMapItem,array.optJSONObject(index));
                item.addChild(childCostMapItem);
            }
        }
    }   

    /**
     * Form for one code and cost. The same two fields serve both creating and editing an item.
     */
    private class CostMapTreeItemEditor extends BGUPanel
    {
        private BGTextField code = new BGTextField();
        private BGTextField cost = new BGTextField();
                
        public CostMapTreeItemEditor()
        {
            super(new GridBagLayout());
            setName("itemEdiitor");
        }

        @Override
        protected void jbInit()
        {
            code.setHorizontalAlignment(JTextField.CENTER);

            add(new JLabel("Код:"),
                    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 3, 0), 0, 0));
            add(code,
                    new GridBagConstraints(1, 0, 1, 1, 0.4, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(3, 5, 3, 0), 0, 0));
            add(new JLabel("Цена:"),
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 10, 3, 0), 0, 0));
            add(cost,
                    new GridBagConstraints(3, 0, 1, 1, 0.6, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                            new Insets(3, 5, 3, 3), 0, 0));
        }

        @Override
        protected void initActions()
        {

            // Starts a new item with empty fields; saving it goes through the same "updateItem"
            // request as editing.
            new BGActionNew(this, e -> {
                code.setEditable(true);
                code.setText("");
                cost.setText("");
                performActionOpen();
            });

            new BGActionEdit(this, e -> {
                // Edit needs a selected row and does nothing without one; the cost is shown
                // through Utils.formatCost.
                CostMapItem item = model.getSelectedRow();
                if (item != null) {
                    code.setEditable(true);
                    code.setText(item.getCode());
                    cost.setText(Utils.formatCost(item.getCost())); 
                    performActionOpen();
                }
            });

            new BGActionDelete(this, e -> {
                // Nothing happens with an empty selection or when the user answers No.
                List<CostMapItem> items = model.getSelectedRows();
                if (items != null && !items.isEmpty()
                        && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить цену?", "Удаление",
                                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    CostMapItem item;
                    boolean deleted = false;
                    for (CostMapItem i : items) {
                        // One "deleteItem" request is sent per selected item, keyed by map id and
                        // code. If any one succeeds, deleted becomes true, so a partial success
                        // still reloads the tree.
                        Request request = getContext().newRequest("CostMap");
                        request.setModule("base.phone");
                        request.setAttribute("operation", "deleteItem");
                        request.setAttribute("costMapId", currentMapId);
                        request.setAttribute("code", i.getCode());
                        if (ClientUtils.checkStatus(getContext().getDocument(request))) {
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // The parent is captured before the reload because the deleted node will
                        // be gone afterwards. For example, deleting "7495" under "749" leaves
                        // selectedCode as "749", and setData reselects that node.
                        TreePath path = treeTable.getSelectionPath().getParentPath();
                        if (path != null && (item = (CostMapItem)path.getLastPathComponent()) != null) {
                            selectedCode = item.getCode();
                        }
                        // The form is closed before the reload so the table is enabled again when
                        // setData selects the remembered node.
                        performActionClose();
                        setData();
                    }
                }
            });

            // Sends the code and cost exactly as typed. The server is keyed by code, so the same
            // request covers new and existing items.
            new DefaultAction(this, "ok", "Ok")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws BGException
                {                       
                    Request req = getContext().newRequest("CostMap");
                    req.setModule("base.phone");
                    req.setAttribute("operation", "updateItem");
                    req.setAttribute("costMapId", currentMapId);
                    req.setAttribute("code", code.getText());
                    req.setAttribute("cost", cost.getText());
                    if (ClientUtils.checkStatus(getContext().getDocument(req))) {
                        // Remembers the typed code so setData can select that item when it next
                        // reloads the tree.
                        selectedCode = code.getText();
                        performActionClose();
                    }
                }
            };            
        }
        
    }

    /**
     * Form that sends a whole map text to the server, either replacing the loaded map or updating
     * it depending on the chosen option.
     */
    private class CostMapImport extends BGUPanel
    {
        public CostMapImport()
        {
            super(new GridBagLayout());
            setName("import");
        }
        
        /**
         * Two pairs of radio buttons: fileSource and clipSource choose where the data comes from,
         * and importLoad and importUpdate choose the mode. jbInit puts each pair in its own
         * ButtonGroup.
         */
        private JRadioButton fileSource = new JRadioButton("файла"), clipSource = new JRadioButton("буфера обмена"),
                                            importLoad = new JRadioButton("загрузить"), importUpdate = new JRadioButton("обновить");
        private BGSelectFilePanel fileSelect;
        private IntTextField prefix;
        private JTextArea clipboard;

        @Override
        protected void jbInit()
        {            
            fileSelect = new BGSelectFilePanel();            
            prefix = new IntTextField();
            clipboard = new JTextArea();
            // The area is read-only, so the ok action sends exactly what the import action copied
            // from the system clipboard.
            clipboard.setEditable(false);

            ButtonGroup group = new ButtonGroup();
            group.add(fileSource);
            group.add(clipSource);
            // A new group is made for the second pair so that the source choice and the mode
            // choice do not exclude each other.
            group = new ButtonGroup();
            group.add(importLoad);
            group.add(importUpdate);
            
            add(new JLabel("Взять данные из: "),
                    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 0, 0), 0, 0));
            add(fileSource,
                    new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 0), 0, 0));
            add(clipSource,
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 0), 0, 0));


            add(new JLabel("Опции импорта: "),
                    new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(5, 3, 0, 0), 0, 0));
            add(importLoad,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 0), 0, 0));
            add(importUpdate,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 0), 0, 0));
              
            add(new JLabel("Файл:"),
                    new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 0, 0), 0, 0));
            add(fileSelect,
                    new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(3, 5, 0, 3), 0, 0));
            
            add(new JLabel("Добавить префикс:"),
                    new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 0, 0), 0, 0));
            add(prefix,
                    new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 3), 0, 0));
            
            IntTextField cost = new IntTextField();
            
            JScrollPane clipScroll = new JScrollPane(clipboard);
            clipScroll.setMinimumSize(new Dimension(100, 150));
            clipScroll.setPreferredSize(new Dimension(100, 150));
            add(new JLabel("Содержимое буфера:"),
                    new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 0, 0), 0, 0));
            add(clipScroll,
                    new GridBagConstraints(0, 5, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                            new Insets(3, 3, 3, 3), 0, 0));            
              
            // Defaults: read from a file and use the "load" mode.
            fileSource.setSelected(true);
            importLoad.setSelected(true);
        }

        @Override
        protected void initActions()
        {
            // Runs when the form is opened. It copies the system clipboard's text into the area
            // once, so later clipboard changes are not seen until the form is opened again. If the
            // clipboard holds no text, an error dialog is shown but the form still opens.
            new DefaultAction(this, "import", "import")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws BGException
                {
                   try {
                          clipboard.setText((String)getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));  
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
             
                    performActionOpen();
                }
            };
            
            new DefaultAction(this, "ok", "Импорт")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws BGException
                {
                                   
                    String data = null;
                    
                    // File source: a file must be chosen. The file is read fully and decoded as
                    // UTF-8, and any read error is shown and stops the import before a request is
                    // sent.
                    if (fileSource.isSelected()) {
                        File file = fileSelect.getSelectedFile();
                        if (file == null) {
                            ClientUtils.showErrorMessageDialog("Выберите файл!");
                            return;
                        }
                        
                        try (FileInputStream fis = new FileInputStream(file)) {
                            data = new String(Utils.readByBlock(fis), "UTF-8");
                        }
                        catch (Exception ex) {
                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                                    "Ошибка: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    } else {
                        data = clipboard.getText();
                    }

                    // Blank data, such as an empty file or an empty clipboard, is rejected before
                    // a request is sent.
                    if (Utils.isBlankString(data)) {
                        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Нет данных!", "Ошибка",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    
                    
                    Request req = getContext().newRequest("CostMap");
                    req.setModule("base.phone");
                    req.setAttribute("operation", "importMap");
                    req.setAttribute("costMapId", currentMapId);
                    // "update" is 1 when the update option is chosen and 0 for load. The prefix
                    // field's text is sent as is, even when empty.
                    req.setAttribute("update", importUpdate.isSelected() ? 1 : 0);
                    req.setAttribute("prefix", prefix.getText());
                    req.setAttribute("data", data);
                    // The form closes only when the server reports success; after that the
                    // editor's ok listener reloads the tree.
                    if (ClientUtils.checkStatus(getContext().getDocument(req))) {
                        performActionClose();
                    }
                }
            };
        }
    }
    
    /**
     * Form that writes either the whole loaded map or the subtree of the selected node to a chosen
     * file.
     */
    private class CostMapExport extends BGUPanel
    {        
        public CostMapExport()
        {
            super(new GridBagLayout());
            setName("export");
        }
        
        private JRadioButton exportAll = new JRadioButton("всё"), exportSelected = new JRadioButton("выбранный узел");
        private BGSelectFilePanel fileSelect;

        @Override
        protected void jbInit()
        {
            ButtonGroup group = new ButtonGroup();
            group.add(exportAll);
            group.add(exportSelected);
            exportAll.setSelected(true);
            
            fileSelect = new BGSelectFilePanel();            
            
            add(new JLabel("Экспортировать: "),
                    new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 0, 0), 0, 0));
            add(exportAll,
                    new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 0), 0, 0));
            add(exportSelected,
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 5, 0, 0), 0, 0));


            add(new JLabel("Файл:"),
                    new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets(3, 3, 3, 0), 0, 0));
            add(fileSelect,
                    new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(3, 5, 3, 3), 0, 0));
        }

        @Override
        protected void initActions()
        {
            // Opening the export form needs no preparation, so this action only shows it.
            new DefaultAction(this, "export", "export")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws BGException
                {
                    performActionOpen();
                }
            };
            
            new DefaultAction(this, "ok", "Экспорт")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e)
                    throws BGException
                {
                    // A target file is required; without one, the form stays open with an error.
                    File file = fileSelect.getSelectedFile();
                    if (file == null) {
                        ClientUtils.showErrorMessageDialog("Выберите файл!");
                        return;
                    }
                    
                    String code = null;
                    // code stays null when "all" is chosen. It also stays null when "selected
                    // node" is chosen but no row is selected, so both cases send the same call.
                    if (exportSelected.isSelected()) {
                        CostMapItem item = model.getSelectedRow();
                        if (item != null) {
                            code = item.getCode();
                        }
                    }
                        
                    try {
                        // The map is fetched before the file is opened, so a failed call leaves the
                        // target file as it was. The file is written in UTF-8, as import reads it.
                        String data = getContext().getWebService(PhoneService.class).exportCostMap(currentMapId, code);
                        try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
                            fw.write(data);
                        }
                        // The form closes only after the file has been written. Any failure, from
                        // the service or from writing, is shown and leaves the form open.
                        performActionClose();
                    }
                    catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            };
        }        
    }
}
