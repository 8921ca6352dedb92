/*
 * Swing editor for one tariff plan, embedded in a parent TariffPanel that owns the plan table and
 * label filter. jbInit builds a split view: names, comment and description, and settings tabs on
 * the left; the tariff tree and tariff variables on the right. The new, copy and edit actions each
 * set tariffPlanId and then call showTariffEditor, which runs setTariffPlanData to fetch the plan
 * with a "TariffPlanInfo" request and fill every field. Saving sends the fields as an
 * "UpdateTariffPlan" request and stores label assignments through TariffService. tariffPlanId,
 * tree and currentFace are shared by the actions, so the id must be set before the plan is loaded.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGTextArea;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Subclass of BGUPanel that overrides jbInit to build the layout and initActions to register the
 * table actions.
 */
public class TariffPanelEditor extends BGUPanel
{
    /**
     * Name of the only card in cardPanel; showTariffEditor shows it by this name.
     */
    private static final String TARIFF_EDITOR = "editor";

    public static final String TAB_ID = "newTariffPlanEditor";

	/** Дерево тарифа **/
    private TariffTree tree;
    /**
     * Parent panel, used to read the selected table row, refresh the plan list with setData and
     * update its label filter tree.
     */
    private TariffPanel tariffPanel;
    private boolean init = false;
    /** Текущий фильтр по лицу (0 - любое, 1 - физическое, 2 - юридическое) **/
    private int currentFace = 0;
    /** ИД тарифного плана **/
    private int tariffPlanId = 0;

    /** Название тарифного плана **/
    private JTextField tariffPlanTitleInGUI = new JTextField();
    /**
     * Web-cabinet title; while isWebCheckBox is selected this field is disabled and
     * RepeatDocumentListener copies the main title into it.
     */
    private JTextField tariffPlanTitleInWEB = new JTextField();
    /**
     * Sent as "tpused" 1 or 0 by updateTariff.
     */
    private JCheckBox isUsedCheckBox = new JCheckBox("тарифный план используется");
    /**
     * Sent as "use_title_in_web"; its change listener in jbInit enables the web title field only
     * while it is unchecked.
     */
    private JCheckBox isWebCheckBox = new JCheckBox("использовать основное название тарифного плана");
    /** Сгруппированные кнопки выбора лица **/
    private ButtonGroup faceButtonGroup = new ButtonGroup();
    /** Маска **/
    private BGTextField maskText = new BGTextField();
    /** Конфигурация **/
    private BGConfigEditorPane config = new BGConfigEditorPane();
    /** Комментарий **/
    private BGTextArea comment = new BGTextArea();
    /** Описание **/
    private BGTextArea description = new BGTextArea();

    /**
     * Switches cardPanel, which holds only the TARIFF_EDITOR card.
     */
    private CardLayout editorCardLayout = new CardLayout();
    /**
     * Switches treePanelContainer between the "tree" and "nothing" cards, depending on whether the
     * loaded plan has a tree.
     */
    private CardLayout treeCardLayout = new CardLayout();

    /**
     * Index 0 is the tree and index 1 the tariff variables; the change listener in jbInit relies
     * on that order.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Tabs for contract filter, labels and config; reset to the first tab on each plan load.
     */
    private JTabbedPane settingsTabbedPane = new JTabbedPane();
    private JTabbedPane textTabbedPane = new JTabbedPane();
    /**
     * Holds the view of the current TariffTree; setTariffPlanData empties and refills it on each
     * load.
     */
    private JPanel treePanel = new JPanel(new GridBagLayout());
    private JPanel cardPanel = new JPanel(editorCardLayout);
    private JPanel treePanelContainer = new JPanel(treeCardLayout);

    /**
     * Built in the constructor rather than here because it needs the kernel context and a service
     * supplier.
     */
    private TariffVarsPanel tariffVarsPanel = null;
    /**
     * Labels assigned to the plan: setLabelTreeData loads them and updateTariff saves the selected
     * items.
     */
    private TariffLabelTree tariffLabelTree = new TariffLabelTree();

    /**
     * Contract labels for the contract filter; fillTable loads the list and marks the ids stored
     * for the plan, and updateTariff sends the selected ids as "values".
     */
    private ContractLabelTree contractLabelTree = new ContractLabelTree();

    /**
     * Source of the TariffService used by getTariffService and setLabelTreeData.
     */
    private WebServiceHolder<TariffService> tariffService = new BGUPanel.WebServiceHolder<>(this, TariffService.class, 0);

    /**
     * Keeps the parent panel, builds the variables panel and reuses the parent's popup filter menu
     * on the tariff label tree.
     */
    public TariffPanelEditor(TariffPanel tariffPanel)
    {
        this.tariffPanel = tariffPanel;
        // The supplier lets the variables panel look up the service only when it needs it, rather
        // than at construction.
        this.tariffVarsPanel = new TariffVarsPanel(getKernelContext(), () -> getTariffService());
        tariffLabelTree.setPopupMenu(tariffPanel.labelPanel.popupFilterMenu);
    }

    /**
     * Assembles all widgets into cardPanel; it must finish before the widgets are shown, since
     * fillTable queues contract-label loading to run after it.
     */
    @Override
    protected void jbInit() throws Exception
    {
        setBorder(new BGTitleBorder("Редактор тарифа"));

        this.init = false;

        // Keeps the web title editable only while the "use main title" box is cleared.
        isWebCheckBox.addChangeListener(e ->
        {
            tariffPlanTitleInWEB.setEnabled(!isWebCheckBox.getModel().isSelected());
        });

        JPanel titlePanelGUI = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapBorder(titlePanelGUI, "Название");
        tariffPlanTitleInGUI.setToolTipText("Название тарифного плана");
        titlePanelGUI.add(tariffPlanTitleInGUI, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 0, 3, 0), 0, 0));
        titlePanelGUI.add(isUsedCheckBox, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        isUsedCheckBox.setToolTipText("Флаг того, что данный тарифный план используется");

        JPanel titlePanelWEB = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapBorder(titlePanelWEB, "Название в личном кабинете");
        tariffPlanTitleInWEB.setToolTipText("Название тарифного плана в личном кабинете");
        titlePanelWEB.add(tariffPlanTitleInWEB, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 0, 3, 0), 0, 0));
        titlePanelWEB.add(isWebCheckBox, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        isWebCheckBox.setToolTipText("Использовать основное название тарифного плана для личного кабинета");

        // Every change to the main title is forwarded to RepeatDocumentListener, which mirrors it
        // into the web title.
        tariffPlanTitleInGUI.getDocument().addDocumentListener(new RepeatDocumentListener());

        JPanel labelPanel = new JPanel(new GridBagLayout());

        labelPanel.add(new JScrollPane(tariffLabelTree), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3), 0, 0));

        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.add(new JScrollPane(config), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // Tab order matters: setTariffPlanData selects index 0, so the contract filter tab comes
        // first.
        settingsTabbedPane.add(getContractFilterPanel(), "Фильтр по договору");
        settingsTabbedPane.add(labelPanel, "Метки");
        settingsTabbedPane.add(configPanel, "Конфигурация");

        textTabbedPane.add(getTextAreaPanel(comment), "Комментарий");
        textTabbedPane.add(getTextAreaPanel(description), "Описание (личный кабинет)");

        JPanel preferencesPanel = new JPanel(new GridBagLayout());
        preferencesPanel.add(titlePanelGUI, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 3, 3), 0, 0));
        preferencesPanel.add(titlePanelWEB, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 3, 3), 0, 0));
        // The text tabs get no vertical weight, so the settings tabs below take all the remaining
        // height.
        preferencesPanel.add(textTabbedPane, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
        preferencesPanel.add(settingsTabbedPane, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 3), 0, 0));

        // These card names must match the ones shown in setTariffPlanData.
        treePanelContainer.add(treePanel, "tree");
        treePanelContainer.add(new JPanel(), "nothing");

        tabbedPane.add("Дерево", treePanelContainer);
        tabbedPane.add("Переменные (тарифа)", tariffVarsPanel);

        // The variables are reloaded every time the second tab is selected, not once per plan.
        tabbedPane.addChangeListener(e ->
        {
            if(tabbedPane.getSelectedIndex() == 1)
                tariffVarsPanel.loadTariffVars();
        });

        BGSplitPaneNoBorder mainTab = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, preferencesPanel, tabbedPane, 400);

        JPanel editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(mainTab, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        cardPanel.add(editorPanel, TARIFF_EDITOR);

        setLayout(new GridBagLayout());
        add(cardPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Turns on line wrapping for the given area and returns it inside a scroll pane that fills a
     * panel; used for both comment and description.
     */
    private JPanel getTextAreaPanel(BGTextArea textArea)
    {
        textArea.setLineWrap(true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(BGSwingUtilites.wrapScrollPane(textArea, 200, 120), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Builds the contract filter tab: three face toggle buttons, the mask field and the contract
     * label tree. It calls fillTable while jbInit runs, when tariffPlanId may still be 0.
     */
    private JPanel getContractFilterPanel()
    {
        // The action command of the pressed button ("0", "1" or "2") becomes currentFace.
        ActionListener actionListener = e -> setCurrentFace(e.getActionCommand());

        // panel
        JPanel fizYurPanel = new JPanel(new GridBagLayout());
        fizYurPanel.setBorder(new BGTitleBorder(" Лицо "));
        // Each action command equals its face code, so setTariffPlanData can select the button
        // whose command matches the loaded face.
        fizYurPanel.add(new FaceButton("Любое", "0", faceButtonGroup, actionListener), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
        fizYurPanel.add(new FaceButton("Физич.", "1", faceButtonGroup, actionListener), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 3, 0), 0, 0));
        fizYurPanel.add(new FaceButton("Юридич.", "2", faceButtonGroup, actionListener), new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 3, 3), 0, 0));

        // scrollPane
        JScrollPane scrollPane = new JScrollPane(contractLabelTree);
        scrollPane.setBorder(new BGTitleBorder(" Метки договоров "));

        fillTable();

        // textPanel
        this.maskText.setEditable(true);
        this.maskText.setOpaque(true);

        JPanel textPanel = new JPanel(new GridBagLayout());
        textPanel.setBorder(new BGTitleBorder(" Маска "));
        textPanel.add(this.maskText, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 3, 3, 3), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        // Panels are added out of order but placed by gridy: face row 0, mask row 1, label tree
        // row 2, which alone grows vertically.
        panel.add(fizYurPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        panel.add(textPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Parses the face code from the button command; updateTariff sends the result as "face".
     */
    private void setCurrentFace(String actionCommand)
    {
        this.currentFace = Utils.parseInt(actionCommand);
    }

    /**
     * False when no tree is loaded, as for a plan without a tree.
     */
    public boolean isNeedFlush()
    {
        return tree != null ? tree.isNeedFlush() : false;
    }

    /**
     * Загружает данные по текущему тарифному плану
     * @throws Exception
     */
    public void setTariffPlanData() throws Exception
    {
        // Ids below 1 mean no plan is chosen; the method returns early and every field keeps its
        // previous content.
        if(this.tariffPlanId < 1)
            return;

        Request request = new Request()
                .setModule(getContext().getModule())
                .setAction("TariffPlanInfo")
                .setAttribute("tpid", this.tariffPlanId);
        Document doc = getContext().getDocument(request);

        // On a failed status or a missing plan element the method returns before touching any
        // field.
        if(!ClientUtils.checkStatus(doc))
            return;

        Element plan = XMLUtils.selectElement(doc, "//tariffPlan");
        if(plan == null)
            return;

        // The id is read back from the reply; if the attribute is absent the default "-1" replaces
        // the current id.
        this.tariffPlanId = Utils.parseInt(XMLUtils.getAttribute(plan, "id", "-1"));
        // A missing "used" reads as false and a missing "useTitleInWeb" as true.
        this.isUsedCheckBox.setSelected((Utils.parseBoolean(plan.getAttribute("used"), false)));
        this.isWebCheckBox.setSelected((Utils.parseBoolean(plan.getAttribute("useTitleInWeb"), true)));

        this.comment.setText(plan.getAttribute("comment"));
        this.description.setText(plan.getAttribute("description"));

        this.maskText.setText(plan.getAttribute("mask"));
        this.config.setText(ClientUtils.linesToString(XMLUtils.selectElement(plan, "//config")));

        // The GUI title is set first because the web title falls back to it in the next line.
        this.tariffPlanTitleInGUI.setText(XMLUtils.getAttribute(plan, "title", "Без названия ;-(("));
        this.tariffPlanTitleInWEB.setText(XMLUtils.getAttribute(plan, "titleWeb", tariffPlanTitleInGUI.getText()));

        // Only setSelected(true) is called, so if no button command matches the face, the group
        // keeps its earlier selection.
        this.currentFace= Utils.parseInt(plan.getAttribute("face"));
        this.faceButtonGroup.getElements().asIterator().forEachRemaining(button ->
        {
            if(Utils.parseInt(button.getActionCommand()) == currentFace)
                button.setSelected(true);
        });

        int treeId = Utils.parseInt(plan.getAttribute("tree_id"), -1);

        // A tree_id of 0 or less, or a missing one, means the plan has no tree. The "nothing" card
        // is shown, and the tree of the previously loaded plan is dropped.
        if(treeId > 0)
        {
            // A new TariffTree is built on every load; the previous plan's tree is replaced, not
            // reused.
            TariffTree tree = new TariffTree();
            tree.init(this, treeId);
            this.tree = tree;

            // removeAll before add keeps exactly one tree view in the panel.
            treePanel.removeAll();
            treePanel.add(tree.getViewable(), new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 0, 0), 0, 0));

            treeCardLayout.show(treePanelContainer, "tree");

            // The tree's "needFlush" property drives the flush action: true enables it, any other
            // value disables it.
            tree.addPropertyChangeListener((PropertyChangeEvent evt) ->
            {
                if("needFlush".equals(evt.getPropertyName()))
                {
                    flush.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
                }
            });
        }
        else
        {
            this.tree = null;
            treeCardLayout.show(treePanelContainer, "nothing");
        }

        // Refreshes the contract label selection for the plan just loaded.
        fillTable();
        setLabelTreeData(tariffLabelTree, this.tariffPlanId);

        // Only hands over the id; the variables themselves load when their tab is selected.
        tariffVarsPanel.setTariffPlanId(this.tariffPlanId);

        // Resets all three tab panes to their first tab so each plan opens the same way.
        tabbedPane.setSelectedIndex(0);
        settingsTabbedPane.setSelectedIndex(0);
        textTabbedPane.setSelectedIndex(0);
    }

    public TariffService getTariffService()
    {
        return tariffService.get();
    }

    /**
     * Saves everything except the tree, which commits its own edits.
     */
    DefaultAction ok = new DefaultAction(this, "ok", "Сохранить")
    {
        {
            putValue(DefaultAction.SHORT_DESCRIPTION, "<html>Сохранить изменения, <b>не связанные</b> с деревом тарифа</html>");
        }

        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception
        {
            updateTariff();
        }
    };

    /**
     * Asks the tree to notify modules of tree changes; it is disabled in showTariffEditor and
     * re-enabled by the tree's "needFlush" listener.
     */
    DefaultAction flush = new DefaultAction(this, "ok.flush", "Оповестить об изменениях")
    {
        {
            putValue(DefaultAction.SHORT_DESCRIPTION,
                    "<html>Изменения в дереве сохраняются <b>немедленно</b>, однако некоторые модули<br/>после правки дерева необходимо \"Оповестить об изменениях\"</html>");
        }

        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception
        {
            tree.flush();
        }
    };

    /**
     * Before closing, asks whether to notify modules about unflushed tree edits: Yes flushes and
     * closes, No closes, and anything else aborts.
     */
    DefaultAction close = new DefaultAction(this, "close", "Закрыть")
    {
        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception
        {
            if (tree != null && tree.isNeedFlush())
            {
                int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        "Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?", "Предупреждение",
                        JOptionPane.YES_NO_CANCEL_OPTION);

                switch (result)
                {
                    case JOptionPane.YES_OPTION:
                        flush.perform();
                    break;
                    case JOptionPane.NO_OPTION://продолжаем
                    break;
                    // Besides Cancel, closing the dialog with the window button also lands here
                    // and aborts the close.
                    default://CANCEL_OPTION
                        return;
                }
            }
            // Refreshes the plan list before handing the event to the parent action.
            tariffPanel.setData();
            getParentAction().actionPerformed(e);
        }
    };

    /**
     * Writes the plan exported by the server to an XML file chosen by the user.
     */
    DefaultAction export = new DefaultAction(this, "left.export", "Экспортировать тариф")
    {
        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception
        {
            exportTariff();
        }
    };

    /**
     * Registers the new, copy, edit and delete actions; the first three set tariffPlanId, call
     * showTariffEditor and then performActionOpen, in that order.
     */
    @Override
    protected void initActions()
    {
        new BGActionNew(this, e ->
        {
            // Creates a used plan with a default title; tariffPlanUpdate returns the id, which
            // becomes the plan being edited.
            var tariffPlan = TariffPlan.builder()
                .setTitle("New tariff plan")
                .setUsed(true)
            .build();
            this.tariffPlanId = getTariffService().tariffPlanUpdate(tariffPlan);

            tariffPanel.setData();
            // The list is refreshed first, then the one-element set selects the new plan's row.
            tariffPanel.tariffModel.setSelectedRows(new HashSet<Integer>()
            {{ add(tariffPlanId); }});

            showTariffEditor();
            performActionOpen();
        } );

        new DefaultAction(this, "copy", "Копировать тариф")
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception
            {
                // A negative selected row means no plan is selected.
                if(tariffPanel.tariffTable.getSelectedRow() < 0)
                {
                    ClientUtils.showErrorMessageDialog("Выберите план для копирования!");
                    return;
                }
                int ans = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Скопировать тариф?", "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Only an explicit Yes copies; No or closing the dialog aborts.
                if(ans != JOptionPane.YES_OPTION)
                    return;

                // The source id is taken before the request, because tariffPlanId is overwritten
                // with the copy's id below.
                int sourceTariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

                Request request = new Request()
                        .setModule(getContext().getModule())
                        .setAction("CopyTariffPlan")
                        .setAttribute("tpid", sourceTariffPlanId);
                ClientSetup.getInstance().putObject("data", request);

                Document doc = getContext().getDocument(request);
                if(!ClientUtils.checkStatus(doc))
                    return;
                Element tariffPlan = XMLUtils.selectElement(doc, "//tariffPlan");

                // Id of the new copy; if the reply has no id attribute it becomes -1.
                tariffPlanId = Utils.parseInt(XMLUtils.getAttribute(tariffPlan, "id", "-1"));

                // Copies the source's label assignments: only the items marked selected on the
                // source are stored for the copy, then the parent filter tree is reloaded with the
                // list for -1.
                tryCall(() ->
                {
                    TariffService tariffService = getContext().getWebService(TariffService.class, 0);
                    List<TariffLabelItem> items = tariffService.getTariffLabelTreeItemList(sourceTariffPlanId);
                    List<TariffLabelItem> selectedItems = new ArrayList<TariffLabelItem>();

                    for(TariffLabelItem tariffLabelItem : items)
                        if(tariffLabelItem.isSelected())
                            selectedItems.add(tariffLabelItem);

                    tariffService.setTariffLabelTreeItemList(tariffPlanId, selectedItems);

                    tariffPanel.labelPanel.updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
                });

                tariffPanel.setData();
                tariffPanel.tariffModel.setSelectedRows(new HashSet<Integer>() {{ add(tariffPlanId); }} );

                showTariffEditor();
                performActionOpen();
            }
        };

        // Opens the selected plan in the editor; with no row selected it shows an error and stops.
        new BGActionEdit(this, e ->
        {
            if(tariffPanel.tariffTable.getSelectedRow() < 0)
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите план для редактирования!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }
            tariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();
            showTariffEditor();
            performActionOpen();
        });

        // Deletes the selected plan after confirmation, but only while this editor is not showing,
        // so the open plan cannot be deleted.
        new BGActionDelete(this, e ->
        {
            if(isShowing())
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Закройте редактор для удаления тарифа!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if(tariffPanel.tariffTable.getSelectedRow() < 0)
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите план для удаления!", "Сообщение", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if(!ClientUtils.confirmDelete(tariffPanel.tariffModel.getSelectedRow().getTitle()))
                return;

            int sourceTariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

            Request request = new Request()
                    .setModule(getContext().getModule())
                    .setAction("DeleteTariffPlan")
                    .setAttribute("tpid", sourceTariffPlanId);

            // Label cleanup and the list refresh run only when the server has deleted the plan.
            if(!ClientUtils.checkStatus(getContext().getDocument(request)))
                return;

            tryCall(() ->
            {
                TariffService tariffService = getContext().getWebService(TariffService.class, 0);
                // Passes null as the label list for the deleted plan id, then reloads the parent
                // filter tree.
                tariffService.setTariffLabelTreeItemList(sourceTariffPlanId, null);

                tariffPanel.labelPanel.updateFilterLabelTreeData(tariffService.getTariffLabelTreeItemList(-1));
            });

            // Reached only after a successful delete, so a failed delete leaves the list as it is.
            tariffPanel.setData();
        });
    }

    /**
     * Sends all non-tree fields in one request, then saves the label assignments. The titles are
     * trimmed but mask, config, comment and description are sent as typed; the label save runs
     * whatever checkStatus returns.
     */
    private void updateTariff()
    {
        Request request = new Request()
                .setModule(getContext().getModule())
                .setAction("UpdateTariffPlan")
                .setAttribute("tpid", this.tariffPlanId)
                .setAttribute("tpused", this.isUsedCheckBox.getModel().isSelected() ? 1 : 0)
                .setAttribute("title", this.tariffPlanTitleInGUI.getText().trim())
                .setAttribute("title_web", this.tariffPlanTitleInWEB.getText().trim())
                .setAttribute("use_title_in_web", this.isWebCheckBox.getModel().isSelected() ? 1 : 0)
                .setAttribute("values", Utils.toString(this.contractLabelTree.getSelectedIds()))
                .setAttribute("face", this.currentFace)
                .setAttribute("mask", this.maskText.getText())
                .setAttribute("config", this.config.getText())
                .setAttribute("comment", this.comment.getText())
                .setAttribute("description", this.description.getText());

        ClientUtils.checkStatus(getContext().getDocument(request));

        tryCall(() ->
        {
            getTariffService().setTariffLabelTreeItemList(tariffPlanId, tariffLabelTree.getSelectedItems());
            tariffPanel.labelPanel.updateFilterLabelTreeData(getTariffService().getTariffLabelTreeItemList(-1));
        });
    }

    /**
     * Saves the exported plan under the chosen path, appending ".xml" when the name lacks it. For
     * example "plan" becomes "plan.xml" and "plan.XML" is kept, while "plan.Xml" fails both checks
     * and becomes "plan.Xml.xml".
     */
    private void exportTariff()
    {
        BGFileChooser fc = new BGFileChooser(this);
        fc.setFileFilter(new BGFileFilter("xml", "XML файлы"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            String path = fc.getSelectedFile().getAbsolutePath();
            if (!path.endsWith(".xml") && !path.endsWith(".XML"))
                path += ".xml";
            Request request = new Request()
                    .setModule(getContext().getModule())
                    .setAction("ExportTariffPlan")
                    .setAttribute("tpid", this.tariffPlanId);
            // The file stream is closed by try-with-resources; the input stream is closed inside
            // flush and again here.
            try (FileOutputStream fos = new FileOutputStream(path))
            {
                InputStream is = getContext().getInputStream(request);
                flush(is, fos);
                is.close();
                fos.flush();
            }
            catch (FileNotFoundException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
            catch (IOException ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    /**
     * Shows the editor card, loads the current plan and then disables flush, so it stays off until
     * the new tree reports pending changes.
     */
    private void showTariffEditor()
    {
        editorCardLayout.show(cardPanel, TARIFF_EDITOR);
        tryCall(() -> setTariffPlanData());

        flush.setEnabled(false);
    }

    /**
     * While init is false, queues a task that loads the full contract label list after jbInit.
     * Then, if a context exists, it asks the server for the plan's contract groups and marks the
     * ids parsed from the "values" attribute of the "active" element, with an empty default.
     */
    private void fillTable()
    {
        if(!init)
        {
            addAfterJbInitTask(() -> tryCall(() ->
                    contractLabelTree.setData(tariffPanel.getContractLabelService().getContractLabelTreeItemList(-1, false))));
        }
        if(getContext() != null)
        {
            Request request = new Request()
                    .setModule(getContext().getModule())
                    .setAction("GetTariffContractGroups")
                    .setAttribute("tpid", this.tariffPlanId);
            Document doc = getContext().getDocument(request);
            if(ClientUtils.checkStatus(doc))
                tryCall(() -> contractLabelTree.setSelectedIds(Utils.toIntegerList(XMLUtils.selectText(doc, "//active/@values", ""))));
        }
    }

    /**
     * Copies the input to the output with reads of up to 1024 bytes and returns true if at least
     * one chunk was written; an empty input returns false. Copy errors show a dialog instead of
     * propagating, and the input is always closed, with close errors ignored, while the output is
     * left open.
     */
    private boolean flush(InputStream is, OutputStream os)
    {
        boolean wasFlush = false;
        try
        {
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf, 0, buf.length)) != -1)
            {
                os.write(buf, 0, len);
                wasFlush = true;
            }
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception ex)
            {
            }
        }
        return wasFlush;
    }

    /**
     * Loads the label items of the given plan into the tree, with errors handled by tryCall.
     */
    private void setLabelTreeData(TariffLabelTree labelTree, int tariffPlanId)
    {
        tryCall(() -> labelTree.setData(tariffService.get().getTariffLabelTreeItemList(tariffPlanId)));
    }

    /**
     * Sends insert, remove and attribute changes of the main title to processText.
     */
    private class RepeatDocumentListener implements DocumentListener
    {
        @Override
        public void insertUpdate(DocumentEvent e)
        {
            processText(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            processText(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            processText(e);
        }

        private void processText(DocumentEvent e)
        {
            // The copy runs later on the event dispatch thread, after the current document
            // notification ends, and reads the whole text at that point.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // The checkbox is checked when the task runs, so a title edit made while it is
                    // cleared is not copied.
                    if(isWebCheckBox.isSelected())
                    {
                        javax.swing.text.Document doc = e.getDocument();

                        tryCall(() ->
                        {
                            String text = doc.getText(0, doc.getLength());
                            tariffPlanTitleInWEB.setText(text);
                        });
                    }
                }
            });
        }
    }

    public int getTariffPlanId()
    {
        return this.tariffPlanId;
    }

    /**
     * Toggle button for one face choice; joining the shared group leaves at most one selected, and
     * its action command carries the face code.
     */
    class FaceButton extends JToggleButton
    {
        public FaceButton(String text, String actionCommand, ButtonGroup buttonGroup, ActionListener actionListener)
        {
            super(text);

            this.setActionCommand(actionCommand);
            this.addActionListener(actionListener);

            buttonGroup.add(this);
        }
    }
}
