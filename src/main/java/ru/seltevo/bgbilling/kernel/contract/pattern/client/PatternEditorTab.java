/*
 * Provides a tab for browsing and editing contract patterns. On the left is a list of patterns; on
 * the right is a card panel that switches between a hint card and an editor made of several
 * PatternBaseTabPanel tabs. The refresh, new, edit and delete actions, and the Restore/OK/Cancel
 * handler, share two pieces of state. patternId is -1 for a new pattern. The enabled flag of
 * patternList is false while the editor is open. Opening the editor loads data into every tab
 * through getPatternData. Saving asks each tab in turn to add its fields to one
 * UpdateContractPattern request, then sends it.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.list.renderer.TitleIdListCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

import static java.awt.GridBagConstraints.BOTH;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.HORIZONTAL;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.WEST;

public class PatternEditorTab extends BGUTabPanel
{
    /** идентификатор выбранного в списке шаблона*/
    protected int patternId = -1;

    /**
     * Loading, resetting and saving cast each tab to PatternBaseTabPanel, so any component added
     * here must be of that type. Tab order is also the order in which tabs fill the save request.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();
    /** поле с названием шаблона */
    private BGTextField patternTitle = new BGTextField();
    /** список шаблонов договора */
    private BGUList<IdTitle> patternList = new BGUList<>();
    /** чекбокс: показывать или не показывать скрытые шаблоны*/
    private JCheckBox showHidden = new JCheckBox("показать скрытые");
    /**
     * Shows the loaded pattern's hidden flag, is cleared for a new pattern and is sent as the
     * hidden attribute on save.
     */
    private JCheckBox hidden = new JCheckBox("скрыть шаблон");
    /** модель для выбора режима*/
    private CardLayout rightPanelLayout;
    /**
     * Holds two cards: info when nothing is being edited, and editor during editing. Each switch
     * between them is paired with toggling patternList and showHidden.
     */
    private JPanel rightPanel;

    /**
     * The layout instance is kept in a field so the actions can later call show on it with a card
     * name.
     */
    public PatternEditorTab()
    {
        rightPanelLayout = new CardLayout();
        rightPanel = new JPanel(rightPanelLayout);
    }

    @Override
    protected void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        // The split pane is the only child and stretches in both directions; it takes the list
        // panel on the left and the card panel on the right.
        this.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getRightPanel(), 300),
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Формирует панель со списком шаблонов
     *
     * @return панель со списком шаблонов
     */
    private JPanel getListPanel()
    {
        // Single selection, because edit and delete act only on getSelectedValue.
        patternList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        patternList.setCellRenderer(new TitleIdListCellRenderer());
        patternList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click runs the same edit action as the toolbar. That action itself does
                // nothing while the list is disabled during editing.
                if (e.getClickCount() == 2) {
                    performAction("edit");
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(patternList);
        scrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The parent here is the scroll pane's viewport, so cells are fixed to its width
                // minus 20. For example, a 300-pixel viewport gives 280-pixel cells, and long
                // titles do not widen the list.
                patternList.setFixedCellWidth(patternList.getParent().getWidth() - 20);
            }
        });

        // Toggling the checkbox reloads the list, passing its state to contractPatterns.
        showHidden.addActionListener(e -> performAction("refresh"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Шаблоны "));
        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, CENTER, BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(showHidden, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, WEST, NONE, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }


    /**
     * Формирует правую панель
     */
    private JPanel getRightPanel()
    {
        // Equal minimum and preferred sizes keep the title field from collapsing in GridBagLayout
        // when space is short.
        patternTitle.setMinimumSize(new Dimension(165, 24));
        patternTitle.setPreferredSize(new Dimension(165, 24));
        patternTitle.setColumns(15);

        JPanel noSelectPanel = new JPanel(new GridBagLayout());
        noSelectPanel.add(new JLabel("Выберите шаблон для редактирования", SwingConstants.CENTER),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, CENTER, HORIZONTAL, new Insets(0, 30, 0, 30), 0, 0));

        // The same module document is passed to every tab panel constructor.
        Document moduleDoc = ClientUtils.getModuleDoc(getClass());

        // Index 0 is the general tab; new and edit select it when opening the editor.
        tabbedPane.add(new PatternGeneralPanel(moduleDoc), "Общие");
        tabbedPane.add(new PatternModuleTabPanel(moduleDoc), "Модули");
        tabbedPane.add(new PatternPluginTabPanel(moduleDoc), "Плагины");
        tabbedPane.add(new PatternLabelAndGroupTabPanel(moduleDoc),"Метки, группы");
        tabbedPane.add(new PatternTariffTabPanel(moduleDoc),"Группы тарифов и тарифы");
        tabbedPane.add(new PatternScriptTabPanel(moduleDoc),"Скрипт поведения");
        tabbedPane.add(new ContractPatternObjectsTabPanel(moduleDoc),"Объекты");

        // Calls initUI on whichever tab becomes selected after each selection change.
        tabbedPane.addChangeListener(e ->
                ((PatternBaseTabPanel) tabbedPane.getSelectedComponent()).initUI());

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(new JLabel("Название шаблона:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,0));
        topPanel.add(patternTitle, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0,0));
        topPanel.add(hidden, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0,0));

        BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
        // The handler reacts to the reset, ok and cancel action commands.
        okCancelPanel.addActionListener(e -> okCancel_actionPerformed(e));

        JPanel patternSelectedPanel = new JPanel(new GridBagLayout());

        patternSelectedPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, CENTER, HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        patternSelectedPanel.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, CENTER, BOTH, new Insets(5, 0, 0, 0), 0, 0));
        patternSelectedPanel.add(okCancelPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, CENTER, HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        rightPanel.setLayout(rightPanelLayout);
        // The names info and editor are the keys later passed to show. Info is added first, so
        // CardLayout shows it initially.
        rightPanel.add(noSelectPanel, "info");
        rightPanel.add(patternSelectedPanel, "editor");

        return rightPanel;
    }

    @Override
    protected void initActions()
    {
        // действие обновить список
        new AbstractBGUPanel.BGActionRefresh(this, e -> {
            // A disabled list means the editor is open. Refresh then re-reads the open pattern
            // instead of the list.
            if(patternList.isEnabled()) {
                // Reloads the list with or without hidden patterns, then reapplies the fixed cell
                // width for the new data.
                patternList.setData(getContext().getWebService(ContractPatternService.class).contractPatterns(showHidden.isSelected()));
                patternList.setFixedCellWidth(patternList.getParent().getWidth() - 20);

                // Data from patternDataGet is handed to every tab panel in tab order.
                PatternData patternData = getContext().getWebService(ContractPatternService.class).patternDataGet();
                for (int i = 0; i < tabbedPane.getComponentCount(); ++i) {
                    ((PatternBaseTabPanel) tabbedPane.getComponent(i)).setData(patternData);
                }
            } else {
                // While editing, this reloads the pattern being edited, or resets the tabs if
                // patternId is -1.
                getPatternData();
            }
        });

        // действие добавить шаблон
        new AbstractBGUPanel.BGActionNew(this, e -> {
            if(patternList.isEnabled()) {
                // New is ignored while editing. Otherwise patternId -1 makes getPatternData fill
                // defaults before the editor card is shown.
                patternId = -1;
                getPatternData();

                rightPanelLayout.show(rightPanel, "editor");
                // Disabling the list and the checkbox marks edit mode. OK on success, Cancel and a
                // successful delete restore it.
                patternList.setEnabled(false);
                showHidden.setEnabled(false);
                tabbedPane.setSelectedIndex(0);
            }
        });

        // действие редактирование шаблона
        new AbstractBGUPanel.BGActionEdit(this, e -> {
            if (patternList.isEnabled()) {
                IdTitle item = patternList.getSelectedValue();

                // Opens the editor only when an item is selected; otherwise it shows an error
                // dialog and keeps the current view.
                if (item != null) {
                    patternId = item.getId();
                    getPatternData();
                    rightPanelLayout.show(rightPanel, "editor");
                    patternList.setEnabled(false);
                    showHidden.setEnabled(false);
                    tabbedPane.setSelectedIndex(0);
                } else {
                    ClientUtils.showErrorMessageDialog("Выберите шаблон");
                }
            }
        });

        // действие удалить шаблон
        new AbstractBGUPanel.BGActionDelete(this, e -> {
            if (patternList.isEnabled()) {
                IdTitle item = patternList.getSelectedValue();

                if (item != null) {
                    if (ClientUtils.confirmDelete(item.getTitle())) {
                        try {
                            // Deletion goes through ContractService with 0 as the second argument.
                            // On success the view returns to the info card and the list reloads; a
                            // failure is shown and changes nothing.
                            getContext().getWebService(ContractService.class, 0).contractPatternDelete(item.getId());
                            rightPanelLayout.show(rightPanel, "info");
                            patternList.setEnabled(true);
                            showHidden.setEnabled(true);
                            performAction("refresh");
                        } catch (Exception e2) {
                            ClientUtils.showErrorMessageDialog(e2);
                        }
                    }
                } else {
                    ClientUtils.showErrorMessageDialog("Выберите шаблон");
                }
            }
        });
    }

    /**
     * Обработчик событий панели с кнопками ОК и Cancel
     */
    private void okCancel_actionPerformed(ActionEvent e)
    {
        // The command string comes from the button panel and is compared against reset, ok and
        // cancel.
        String action = e.getActionCommand();

        // если нажата кнопка восстановить
        if ("reset".equals(action))
        {
            // Restore discards edits by reloading the pattern from the server, or by resetting to
            // defaults for a new pattern.
            getPatternData();
        }
        // если нажата кнопка ок
        else if ("ok".equals(action))
        {
            // The request carries pid (-1 for a new pattern), the trimmed title and the hidden
            // flag; each tab then adds its own attributes.
            Request request = new Request().setModule(getContext().getModule()).setAction("UpdateContractPattern");
            request.setAttribute("pid", patternId);
            request.setAttribute("title", patternTitle.getText().trim());
            request.setAttribute("hidden", hidden.isSelected());
            // It starts true, so with zero tabs the request is still sent.
            boolean dataValid = true;

            // The first tab that returns false or throws stops the loop, so later tabs are not
            // asked and nothing is sent. For example, if the second of seven tabs returns false,
            // the remaining five are skipped.
            for (int i = 0; i < tabbedPane.getComponentCount(); ++i)
            {
                try {
                    dataValid = ((PatternBaseTabPanel)tabbedPane.getComponent(i)).setRequestData(request);
                } catch (Exception e1) {
                    // An exception is shown and then treated like an invalid result.
                    ClientUtils.showErrorMessageDialog(e1);
                    dataValid = false;
                }

                if (!dataValid) // выйти если вызвана ошибка
                    break;
            }

            if (dataValid) {
                // Only a successful status closes the editor and reloads the list. Otherwise the
                // editor stays open with the user's edits intact.
                Document doc = TransferManager.getDocument(request);

                if (ClientUtils.checkStatus(doc)) {
                    rightPanelLayout.show(rightPanel, "info");
                    patternList.setEnabled(true);
                    showHidden.setEnabled(true);
                    performAction("refresh");
                }
            }
        }
        // если нажата кнопка отмена
        else if ("cancel".equals(action))
        {
            // Cancel closes the editor without reloading; the tabs keep their last data until the
            // next load or reset.
            rightPanelLayout.show(rightPanel, "info");
            patternList.setEnabled(true);
            showHidden.setEnabled(true);
        }
    }

    /**
     * Подгрузить данные о шаблоне
     */
    protected void getPatternData()
    {
        // For an existing pattern, the title and hidden flag come from contractPatternGet, and a
        // GetPatternInfo request supplies the pattern XML.
        if(patternId != -1) {
            try {
                ContractPattern contractPattern = getKernelContext().getWebService(ContractService.class).contractPatternGet(patternId);
                patternTitle.setText(contractPattern.getTitle());
                hidden.setSelected(contractPattern.isHidden());
                // запрос для получения всех данных о шаблоне
                Request request = new Request().setModule(getContext().getModule()).setAction("GetPatternInfo");
                request.setAttribute("pid", patternId);
                Document doc = TransferManager.getDocument(request);

                if (ClientUtils.checkStatus(doc)) {
                    // Each tab receives both the pattern element from the reply and the
                    // ContractPattern bean, in that order.
                    Element patternData = XMLUtils.selectElement(doc, "//pattern");

                    for (int i = 0; i < tabbedPane.getComponentCount(); ++i) {
                        ((PatternBaseTabPanel) tabbedPane.getComponent(i)).setPatternData(patternData);
                        ((PatternBaseTabPanel) tabbedPane.getComponent(i)).setPatternData(contractPattern);
                    }
                }
            } catch (Exception e) {
                // A failure in either call is shown as a dialog, and any field not yet updated
                // keeps its previous value.
                ClientUtils.showErrorMessageDialog(e);
            }
        } else {
            // A new pattern gets a default title, is not hidden, and every tab is cleared through
            // resetData.
            patternTitle.setText("Новый шаблон договора");
            hidden.setSelected(false);
            for (int i = 0; i < tabbedPane.getComponentCount(); ++i) {
                ((PatternBaseTabPanel) tabbedPane.getComponent(i)).resetData();
            }
        }
    }
}
