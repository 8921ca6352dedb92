/*
 * Builds a Swing admin panel for tariff options, with a list of options and a table of
 * configuration flags on the left and a card-style editor on the right. The refresh action fills
 * the list from TariffOptionService and parses the service's configOption() JSON text into table
 * rows. New and Edit set the editor's id, load the form through editOption, then open the editor
 * card and disable the option list. Saving builds a TariffOption, sends it through
 * tariffOptionUpdate, closes the form, re-enables the list and refreshes the outer panel. The
 * inner editor reads the outer tariffOptionList field and shares the lazily fetched service port.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.list.renderer.TitleIdListCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;

public class TariffOptionServiceConfig
    extends BGUPanel
{
    private BGUList<TariffOption> tariffOptionList;

    private TariffOptionService tariffOptionService;

    private ConfigOptionTableModel configOptionTableModel;

    public TariffOptionServiceConfig( ClientContext clientContext )
    {
        super( clientContext );
    }

    @Override
    protected void jbInit()
    {
        try
        {
            BGSplitPaneNoBorder splitPane =
                new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getEditorPanel(), 400L );

            setLayout( new GridBagLayout() );
            // The split pane fills the whole panel in both directions, so resizing the window
            // moves the divider area rather than leaving empty space.
            add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                0, 0, 0, 0 ), 0, 0 ) );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private JPanel getLeftPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        // Weight 1.0 gives all extra vertical space to the option list, while the config table
        // below has weight 0.0 and stays near the fixed size set in getConfigOptionPanel.
        panel.add( getTariffOptionPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0,
            1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( getConfigOptionPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        return panel;
    }

    private JPanel getTariffOptionPanel()
    {
        tariffOptionList = new BGUList<TariffOption>();
        tariffOptionList.setCellRenderer( new TitleIdListCellRenderer() );
        tariffOptionList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The mouse handler runs the same "edit" action as the toolbar, so it opens the editor
        // only when an option is selected.
        BGSwingUtilites.handleLDMouseClicked( tariffOptionList, e -> performAction( "edit" ) );

        JScrollPane scrollPane = new JScrollPane( tariffOptionList );
        scrollPane.addComponentListener( new ComponentAdapter()
        {
            // изменить ширину
            // фиксированные размеры ячеек списка - нужно поддерживать ширину списка
            @Override
            public void componentResized(ComponentEvent e)
            {
                tariffOptionList.setFixedCellWidth(tariffOptionList.getParent().getWidth() - 20);
            }
        });

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createCompoundBorder( new BGTitleBorder( " Тарифные опции " ),
            BorderFactory.createEmptyBorder( 0, 3, 3, 3 ) ) );
        panel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private JPanel getConfigOptionPanel()
    {
        // The model is kept in a field because initActions fills it on every refresh.
        configOptionTableModel = new ConfigOptionTableModel();
        final BGUTable table = new BGUTable( configOptionTableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        // Minimum and preferred sizes are equal, so with zero weight in the left panel the table
        // keeps a 100 by 200 area instead of collapsing.
        Dimension dimension = new Dimension( 100, 200 );
        JScrollPane scrollPane = new JScrollPane( table );
        scrollPane.setMinimumSize( dimension );
        scrollPane.setPreferredSize( dimension );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createCompoundBorder( new BGTitleBorder( " Опции конфигурации " ),
            BorderFactory.createEmptyBorder( 0, 3, 3, 3 ) ) );
        panel.add( scrollPane, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private BGEditor getEditorPanel()
        throws Exception
    {
        JPanel labelPanel = new JPanel( new GridBagLayout() );
        labelPanel.add( new JLabel( "Выберите опцию", SwingConstants.CENTER ), new GridBagConstraints( 0, 1, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 50, 0, 50 ), 0, 0 ) );

        // The tariff plan choices are loaded once, here, while the panel is built; later refreshes
        // do not reload them.
        TariffOptionEditor editor = new TariffOptionEditor();
        
        Request request = new Request();
        request.setModule( "tariff" );
        request.setAction( "ListTariffPlans" );

        Document doc = getContext().getDocument( request );
        // If the "ListTariffPlans" reply fails the status check, the editor's plan list is left
        // empty and no error is raised from here.
        if( ClientUtils.checkStatus( doc ) )
        {
            List<BGUListItem> data = new ArrayList<>();
            // Each item's "id" attribute goes through Utils.parseInt and its "title" attribute is
            // used as the display text.
            for( Element itemElement : XMLUtils.selectElements( doc, "//tariffPlans/item" ) )
                data.add( new BGUListItem( Utils.parseInt( itemElement.getAttribute( "id" ) ), itemElement
                    .getAttribute( "title" ) ) );
            editor.tariffPlans.getList().setData(data);
        }

        // The editor starts on the form named "info"; the label panel is registered under that
        // name, and the option editor is added as a second form.
        BGEditor rightPanel = new BGEditor( "info" );
        rightPanel.addForm( labelPanel, "info" );
        rightPanel.addForm( editor );

        // Showing the "info" form again is one of two places that re-enable the option list after
        // editOption disabled it; the other is the save action.
        rightPanel.addPropertyChangeListener( e ->
        {
            if( "show".equals( e.getPropertyName() ) && "info".equals( e.getNewValue() ) )
            {
                tariffOptionList.setEnabled( true );
            }
        } );

        return rightPanel;

    }

    @Override
    protected void initActions()
    {
        // Each block is skipped while its component is still null, that is, before getLeftPanel
        // has built it.
        new BGActionRefresh( this, e -> {
            if( tariffOptionList != null )
            {
                tariffOptionList.setData( getTariffOptionService().tariffOptionList() );
                // The fixed cell width is applied again after new data arrives, using the list's
                // parent (the scroll pane viewport) minus 20, the same rule as the resize
                // listener.
                tariffOptionList.setFixedCellWidth( tariffOptionList.getParent().getWidth() - 20 );
            }
            if(configOptionTableModel != null)
            {
                List<RowData> rowDatas = new ArrayList<>();
                // configOption() must return JSON array text whose every element is a JSON object;
                // any other element makes the cast to JSONObject fail and aborts the refresh.
                new JSONArray( getTariffOptionService().configOption() ).forEach( item -> rowDatas.add(new RowData((JSONObject)item)));
                configOptionTableModel.setData( rowDatas );
            }
        });
    }

    /**
     * The port is fetched on first use and cached; the outer refresh and all inner editor actions
     * go through this method, so they share one instance.
     */
    private TariffOptionService getTariffOptionService()
    {
        if( tariffOptionService == null )
        {
            tariffOptionService = getContext().getPort( TariffOptionService.class );
        }
        return tariffOptionService;
    }

    /**
     * Form for one tariff option, shown as the second card of the BGEditor; its fields are filled
     * by editOption and read back by the "ok" action.
     */
    class TariffOptionEditor
        extends BGUPanel
    {
        /**
         * Holds either the marker "new" or the decimal id of the option being edited; it is null
         * until New or Edit runs, and editOption dereferences it, so one of those actions must set
         * it first.
         */
        private String id = null;

        private BGTextField titleTF = new BGTextField();

        /**
         * This plan selector is filled from outside by getEditorPanel before the form is shown.
         */
        private BGControlPanelListSelect tariffPlans = new BGControlPanelListSelect( 5 );

        /**
         * Both label trees are created in jbInit, so they are null until the form has been built.
         */
        private ContractLabelTree contractLabelTree;

        private TariffOptionActivateModesEditor activateModes = new TariffOptionActivateModesEditor();

        private BGUCheckList<TariffOption> dependsList = new BGUCheckList<>();

        private BGUCheckList<TariffOption> incompatibleList = new BGUCheckList<>();

        private JCheckBox hide = new JCheckBox( "Скрыт в веб-статистике" );

        private JRadioButton hideForGroupsModeOr = new JRadioButton( "ИЛИ" );

        private JRadioButton hideForGroupsModeAnd = new JRadioButton( "И" );

        private ContractLabelTree hideForContractLabels;

        private BGConfigEditorPane config = new BGConfigEditorPane();

        private JTextArea comment = new JTextArea();

        private JTextArea description = new JTextArea();

        public TariffOptionEditor()
        {
            super( new GridBagLayout() );
        }

        @Override
        protected void jbInit()
            throws BGException
        {
            contractLabelTree = new ContractLabelTree();
            hideForContractLabels = new ContractLabelTree();
            
            JPanel titlePanel = new JPanel( new GridBagLayout() );

            titlePanel.add( new JLabel( "Название" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            titlePanel.add( titleTF, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 3, 0, 5 ), 0, 0 ) );

            JTabbedPane editorTabPanel = new JTabbedPane();
            editorTabPanel.addTab( "Тарифные планы", tariffPlans );
            editorTabPanel.addTab( "Метки договоров", new JScrollPane( contractLabelTree ) );
            editorTabPanel.addTab( "Режимы активации", activateModes );

            JPanel dependsPanel = new JPanel( new GridBagLayout() );
            dependsPanel.add( BGSwingUtilites.wrapBorder( dependsList, "Зависит от опций:" ), new GridBagConstraints(
                0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
            dependsPanel.add( BGSwingUtilites.wrapBorder( incompatibleList, "Не совместим с опциями:" ),
                new GridBagConstraints( 1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                    0, 0, 3, 0 ), 0, 0 ) );
            editorTabPanel.addTab( "Зависимости", dependsPanel );

            JPanel panel = new JPanel( new GridBagLayout() );
            // This local panel shadows the hideForContractLabels field; the field, a label tree,
            // is reached below as this.hideForContractLabels and placed inside this panel.
            JPanel hideForContractLabels = new JPanel( new GridBagLayout() );
            panel.add( hide, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
            hideForContractLabels.setBorder( BorderFactory.createTitledBorder(
                "Скрыт в веб-статистике для групп договоров" ) );
            panel.add( hideForContractLabels, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            hideForContractLabels.add( new JLabel( "Режим совпадения:" ), new GridBagConstraints( 0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 5 ), 0, 0 ) );
            hideForContractLabels.add( hideForGroupsModeOr, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 3 ), 0, 0 ) );
            hideForContractLabels.add( hideForGroupsModeAnd, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 3 ), 0, 0 ) );
            hideForContractLabels.add( new JScrollPane( this.hideForContractLabels ), new GridBagConstraints( 0, 1, 3,
                1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            // Grouping the two radio buttons makes OR and AND mutually exclusive; editOption
            // always selects one of them.
            ButtonGroup group = new ButtonGroup();
            group.add( hideForGroupsModeOr );
            group.add( hideForGroupsModeAnd );

            editorTabPanel.addTab( "Видимость", panel );

            comment.setLineWrap( true );
            comment.setMargin( new Insets( 3, 3, 3, 3 ) );


            description.setLineWrap( true );
            description.setMargin( new Insets(3, 3, 3, 3) );

            JPanel descriptionPanel = new JPanel(new GridBagLayout());
            descriptionPanel.add( BGSwingUtilites.wrapBorder( new JScrollPane( comment ), "Комментарий" ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            descriptionPanel.add( BGSwingUtilites.wrapBorder( new JScrollPane( description ), "Описание" ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            editorTabPanel.addTab( "Описание", descriptionPanel );

            JPanel configPanel = new JPanel(new GridBagLayout() );
            configPanel.add( new JScrollPane( config ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            editorTabPanel.addTab( "Конфиг", configPanel );

            add( titlePanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            add( editorTabPanel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        }

        private void editOption()
            throws Exception
        {
            TariffOption option = null;

            // A fresh list of all options is fetched on every open and is later offered as
            // dependency and incompatibility choices.
            List<TariffOption> options = getTariffOptionService().tariffOptionList();

            // Both label trees are reloaded from ContractLabelService each time, before any
            // selection is applied to them.
            contractLabelTree.loadLabels( getContext().getWebService( ContractLabelService.class ) );
            hideForContractLabels.loadLabels( getContext().getWebService( ContractLabelService.class ) );

            // For a new option every field is cleared, and the hide-match mode defaults to OR.
            if( id.equals( "new" ) )
            {
                List<TariffOptionActivateMode> emptyModeList = Collections.emptyList();
                titleTF.setText( "" );
                tariffPlans.setListValues( "" );
                contractLabelTree.setSelectedIds( Collections.emptyList() );
                activateModes.setData( emptyModeList );
                hide.setSelected( false );
                hideForGroupsModeOr.setSelected( true );
                hideForContractLabels.setSelectedIds( Collections.emptyList() );
                config.setText( "" );
                comment.setText( "" );
                description.setText( "" );
            }
            else
            {
                // If the service returns null for this id, the fields keep whatever the previous
                // edit left in them and no dependency selection is applied below.
                option = getTariffOptionService().tariffOptionGet( Utils.parseInt( id ) );
                if( option != null )
                {
                    titleTF.setText( option.getTitle() );
                    tariffPlans.setListValues( Utils.toString( option.getTariffIdSet() ) );
                    contractLabelTree.setSelectedIds( new ArrayList<Integer>( option.getContractLabels() ) );
                    activateModes.setData( option.getActivateModeList() );
                    hide.setSelected( option.isHideForWeb() );
                    // Mode 0 selects OR and any other value selects AND; the save action writes 1
                    // for AND and 0 otherwise, so a stored 2 would come back as 1.
                    if( option.getHideForContractGroupsMode() == 0 )
                        hideForGroupsModeOr.setSelected( true );
                    else
                        hideForGroupsModeAnd.setSelected( true );
                    hideForContractLabels.setSelectedIds( new ArrayList<Integer>( option.getHideForContractLabels() ) );
                    config.setText( option.getConfig() );
                    comment.setText( option.getComment() );
                    description.setText( option.getDescription() );

                    // Removing the edited option keeps it out of its own dependency lists;
                    // List.remove relies on TariffOption.equals matching the object fetched by id.
                    options.remove( option );
                }
            }
            // Both check lists are given the same list instance.
            dependsList.setData( options );
            incompatibleList.setData( options );

            if( option != null )
            {
                dependsList.setSelected( option.getDepends() );
                incompatibleList.setSelected( option.getIncompatible() );
            }

            // The option list is locked while the form is open, so the selection cannot change
            // under the edit in progress.
            tariffOptionList.setEnabled( false );
        }

        @Override
        protected void initActions()
        {
            // The order matters: id must be set before editOption reads it, and the form is opened
            // only after its fields are loaded.
            new BGActionNew( this, e -> {
                id = "new";
                editOption();
                performActionOpen();
            } );

            // With nothing selected in the outer list, Edit does nothing.
            new BGActionEdit( this, e -> {
                TariffOption tariffOption = tariffOptionList.getSelectedValue();
                if( tariffOption != null )
                {
                    id = String.valueOf( tariffOption.getId() );
                    editOption();
                    performActionOpen();
                }
            } );

            // Deletion needs both a selected option and a YES answer; the outer panel is then
            // refreshed through TariffOptionServiceConfig.this, because an unqualified
            // performAction here would target this editor.
            new BGActionDelete( this, e -> {
                TariffOption tariffOption = tariffOptionList.getSelectedValue();
                if( tariffOption != null
                    && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить опцию?", "Удаление",
                        JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    getTariffOptionService().tariffOptionDelete( tariffOption.getId() );
                    TariffOptionServiceConfig.this.performAction( "refresh" );
                }
            } );

            new DefaultAction( this, "ok", "Сохранить опцию" )
            {
                @Override
                public void actionPerformedImpl( ActionEvent e )
                    throws Exception
                {
                    // A blank title stops the save with an error dialog, and nothing is sent to
                    // the service.
                    if( Utils.isBlankString( titleTF.getText() ) )
                    {
                        ClientUtils.showErrorMessageDialog( "Введите название." );
                        return;
                    }

                    // The id string, including "new" for a fresh option, goes through
                    // Utils.parseInt. The plan selector's value string becomes an Integer set.
                    // Both label trees are copied into HashSets. The mode is 1 when AND is
                    // selected and 0 otherwise.
                    TariffOption tariffOption =
                        TariffOption.builder().setId( Utils.parseInt( id ) ).setTitle( titleTF.getText() ).setTariffIdSet(
                            Utils.toIntegerSet( tariffPlans.getListValues() ) ).setContractLabels(
                            new HashSet<Integer>( contractLabelTree.getSelectedIds() ) ).setActivateModeList(
                            activateModes.getData() ).setDepends( dependsList.getSelectedIds() ).setIncompatible(
                            incompatibleList.getSelectedIds() ).setHideForWeb( hide.isSelected() ).setHideForContractGroupsMode(
                            hideForGroupsModeAnd.isSelected() ? 1 : 0 ).setHideForContractLabels(
                            new HashSet<Integer>( hideForContractLabels.getSelectedIds() ) ).setComment( comment.getText() )
                                .setDescription( description.getText() )
                            .setConfig( config.getText() ).build();

                    // If the update throws, the steps below are skipped, so the form stays open
                    // with the user's input and the list stays locked.
                    getTariffOptionService().tariffOptionUpdate( tariffOption );

                    performActionClose();
                    tariffOptionList.setEnabled( true );

                    // The refresh reloads the outer list, so a new option appears without
                    // reopening the panel.
                    TariffOptionServiceConfig.this.performAction("refresh");
                }
            };
        }
    }

    /**
     * Read-only view of the configuration flags: each row wraps one JSON object from
     * configOption(), shown as a name column and a value column.
     */
    class ConfigOptionTableModel extends BGTableModel<RowData>{

        public ConfigOptionTableModel()
        {
            super(ConfigOptionTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // The column identifiers "name" and "value" also serve as the JSON keys read in
            // getValue.
            addColumn("Опция", 100, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", 100, 100, 100, "value",true, HorizontalAlignmentTableCellRenderer.RIGHT());
        }

        @Override
        public Object getValue( RowData val, int column )
                throws Exception
        {
            JSONObject json = val.getJson();
            String identifier = getIdentifier( column );
            switch(identifier)
            {
                case "name":
                    // optString yields an empty string when the key is missing.
                    return json.optString( identifier );
                case "value":
                    // optBoolean yields false when the key is missing or not a boolean, so such
                    // rows show false instead of failing.
                    return json.optBoolean( identifier );
                default:
                    // Any other column identifier falls back to the base model's lookup.
                    return super.getValue( val, column );
            }
        }
    }
}
