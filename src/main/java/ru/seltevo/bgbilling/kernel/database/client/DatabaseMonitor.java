/*
 * Swing tab for browsing database tables. The left side lists table names found through
 * DatabaseService, filtered by a module/plugin choice and a regular-expression mask, and split
 * into pages. The right side shows the chosen table in three tabs: status info, one record at a
 * time, and a paged grid. A double-click on a name stores that row as the current table, marks
 * every tab stale and reloads the info tab, whose TABLE_ROWS value sets the record count the other
 * two tabs use. Tab switches and double-clicks go through refreshDataTabs, which loads the
 * selected tab only while its update flag is false. A popup menu on the name list drops the
 * selected tables after confirmation.
 */
package ru.seltevo.bgbilling.kernel.database.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.database.common.service.DatabaseService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.RowData;
import ru.seltevo.common.model.SearchResult;

public class DatabaseMonitor
    extends BGUTabPanel
{
    /**
     * Identifier passed to the tab panel superclass together with the title.
     */
    public static final String TAB_ID = "dbMonitor";

    /**
     * One-based position of the record shown on the record tab. The navigation buttons move it
     * between 1 and recordMax, and choosing another table puts it back to 1.
     */
    private int recordIndex = 1;
    /**
     * Record count of the chosen table, taken from its info rows. It stays 0 until some table's
     * info has been loaded.
     */
    private int recordMax = 0;

    /**
     * Name list table, created once on first request by getTableNameTable.
     */
    private BGUTable table = null;
    private JTabbedPane tabPanel = null;
    /**
     * Name row picked by the last double-click on a different row. While it is null no table is
     * chosen, and every tab load then produces empty data.
     */
    private RowData currentRowData = null;

    /**
     * Created in getTableNameFilterPanel, so it is null until jbInit has built the layout.
     */
    private BGTextField tableNameMask = null;
    private JLabel recordCount = new JLabel();
    private DatabaseService databaseService = null;
    private BGTextField recordInfo = new BGTextField(15);
    /**
     * Filled lazily by the refresh action the first time that action runs while the chooser is
     * empty.
     */
    private BGUComboBox<ModulePluginItem> modulePlugins = null;

    /**
     * Page control for the name list. Its page is sent to searchTableNames and is replaced by the
     * page the search returns.
     */
    private BGControlPanelPages pages = new BGControlPanelPages();
    /**
     * Page control for the grid tab. Its record count comes from the info tab's TABLE_ROWS value.
     */
    private BGControlPanelPages dataPages = new BGControlPanelPages();

    /**
     * Each model gets its own class name as its table identifier.
     */
    private TableNameTableModel tableNameTableModel = new TableNameTableModel( TableNameTableModel.class.getName() );
    private TableDataTableModel tableDataTableModel = new TableDataTableModel( TableDataTableModel.class.getName() );
    private TableDataRecordTableModel tableDataRecordTableModel = new TableDataRecordTableModel( TableDataRecordTableModel.class.getName() );
    private TableStatusTableModel tableInfoTableModel = new TableStatusTableModel( TableStatusTableModel.class.getName() );

    public DatabaseMonitor()
    {
        this( new ClientContext( "kernel.database", 0, 0, "" ) );
    }

    public DatabaseMonitor( ClientContext context )
    {
        super( context, DatabaseMonitor.TAB_ID, "База данных" );
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        // Arguments are evaluated left to right, so the name panel is built before the tab pane.
        // The table's mouse listener reads tabPanel only on a click, by which time both panels
        // exist.
        BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, this.getTableNamePanel(), this.getDataPanel(), 800 );
        this.setLayout( new GridBagLayout() );
        this.add( splitPaneNoBorder, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Loads the first page of table names as soon as the layout exists. The same run also
        // fills the module/plugin chooser, because it is still empty.
        this.performAction( "refresh" );
    }

    private JPanel getTableNamePanel()
    {
        // Only property changes whose name starts with "to" reload the name list. Any other
        // property change of the control is ignored.
        this.pages.addPropertyChangeListener( ( pce ) ->
        {
            if( pce.getPropertyName().startsWith( "to" ) )
            {
                this.performAction( "refresh" );
            }
        } );

        int y = 0;

        JPanel panel = new JPanel( new GridBagLayout() );
        // Rows stack top to bottom: filter fields, then the total and page control, then the
        // scrollable name list, which alone takes extra vertical space.
        panel.add( this.getTableNameFilterPanel(), new GridBagConstraints( 0, y++, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( this.getPagePanel(), new GridBagConstraints( 0, y++, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( this.getTableNameTable() ), new GridBagConstraints( 0, y++, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getTableNameFilterPanel()
    {
        this.tableNameMask = new BGTextField();
        this.tableNameMask.setHorizontalAlignment( SwingConstants.CENTER );
        this.tableNameMask.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent ke )
            {
                // Enter applies the mask. The search restarts at page 1, so a new filter starts
                // from its first page instead of the page left by the previous filter.
                if( ke.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    DatabaseMonitor.this.pages.setPageIndex( 1 );
                    DatabaseMonitor.this.performAction( "refresh" );
                }
            }
        } );

        this.modulePlugins = new BGUComboBox<>();
        // Picking another module or plugin reruns the search from page 1, as Enter does in the
        // mask field.
        this.modulePlugins.addItemListener( comboBoxSelect( ( pce ) ->
        {
            DatabaseMonitor.this.pages.setPageIndex( 1 );
            DatabaseMonitor.this.performAction( "refresh" );
        } ) );

        int x = 0;

        JPanel panel = new JPanel( new GridBagLayout() );
        // Row 0 holds the module/plugin chooser and row 1 the mask field. x is reset between the
        // rows so both start in column 0.
        panel.add( new JLabel( "Модуль/Плагин:" ), new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( this.modulePlugins, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

        x = 0;

        panel.add( new JLabel( "Маска названия таблицы (REGEXP):" ), new GridBagConstraints( x++, 1, 1, 1, 0, 0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( this.tableNameMask, new GridBagConstraints( x++, 1, 1, 1, 1, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private JPanel getPagePanel()
    {
        int x = 0;

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( this.recordCount, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( this.pages, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private BGUTable getTableNameTable()
    {
        // Created only once. The refresh action also calls this method to read the current sort,
        // so the same instance and listener are reused.
        if( this.table == null )
        {
            this.table = new BGUTable( this.tableNameTableModel );
            this.table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent me )
                {
                    // The row is compared by reference. A row object rebuilt by a later list
                    // refresh therefore counts as a new table, even when it has the same name.
                    if( me.getClickCount() == 2 )
                    {
                        RowData row = DatabaseMonitor.this.tableNameTableModel.getSelectedRow();
                        if( row != null && row != DatabaseMonitor.this.currentRowData )
                        {
                            DatabaseMonitor.this.currentRowData = row;
                            DatabaseMonitor.this.recordIndex = 1;
                            DatabaseMonitor.this.dataPages.reset();
                            // Choosing a different table invalidates every tab: the record cursor
                            // returns to the first record, the page position of the data tab
                            // resets, and every tab is marked stale so each one reloads on its
                            // next display. The info tab is loaded at once, because the record
                            // and table tabs take the table's record count from it. Double-clicking
                            // the same table again only refreshes the tab that is currently shown.
                            for( Component component : DatabaseMonitor.this.tabPanel.getComponents() )
                            {
                                ((DataTabPanel)component).setUpdate( false );
                            }
                            DatabaseMonitor.this.refreshInfoTab();
                            ((DataTabPanel)DatabaseMonitor.this.tabPanel.getComponentAt( 0 )).setUpdate( true );
                        }
                        // For a newly chosen table the info tab is already flagged, so if it is
                        // the selected tab this call loads nothing more. If the record or grid tab
                        // is selected, that tab is loaded now.
                        DatabaseMonitor.this.refreshDataTabs();
                    }

                    // The popup opens only on a right click over a row that belongs to the current
                    // selection, and only when a popup menu exists.
                    if( DatabaseMonitor.this.getPopupMenu() != null && SwingUtilities.isRightMouseButton( me )
                        && Arrays.stream( DatabaseMonitor.this.table.getSelectedRows() ).anyMatch( i -> i == DatabaseMonitor.this.table.rowAtPoint( me.getPoint() ) ) )
                    {
                        DatabaseMonitor.this.getPopupMenu().show( DatabaseMonitor.this.table, me.getX(), me.getY() );
                    }
                }
            } );
        }

        return this.table;
    }

    private void refreshDataTabs()
    {
        // Through this method the selected tab is loaded at most once per chosen table. The flag
        // is set before loading, so repeated tab switches do nothing until a new table clears the
        // flags.
        DataTabPanel dataTabPanel = (DataTabPanel)this.tabPanel.getSelectedComponent();
        if( !dataTabPanel.isUpdate() )
        {
            dataTabPanel.setUpdate( true );

            // Tab indexes follow the insertion order in getDataPanel: 0 is info, 1 is record, 2 is
            // grid.
            int selectedIndex = this.tabPanel.getSelectedIndex();

            if( selectedIndex == 0 )
            {
                this.refreshInfoTab();
            }
            else if( selectedIndex == 1 )
            {
                this.refreshRecordTab();
            }
            else if( selectedIndex == 2 )
            {
                this.refreshDataTab();
            }
        }
    }

    private void refreshInfoTab()
    {
        this.tryCall( () ->
        {
            List<RowData> dataList = new ArrayList<>();

            RowData rowData = this.currentRowData;
            // With no table chosen no service call is made, and the info model is emptied.
            if( rowData != null )
            {
                // Each returned string becomes one name/value row of the info tab.
                this.getDatabaseService().getTableInfo( rowData.getJson().getString( "name" ) ).forEach( i -> dataList.add( new RowData( i ) ) );
            }

            this.tableInfoTableModel.setData( dataList );
            // The record count for the record and table tabs comes from the TABLE_ROWS entry of
            // the info rows. If that entry is missing, the count falls back to "0".
            this.recordMax = Utils.parseInt( dataList.stream().filter( a -> a.getJson().optString( "name" ).equals( "TABLE_ROWS" ) ).findFirst().map( a -> a.getJson().optString( "value" ) ).orElse( "0" ) );
            // The grid tab's page control receives the total so its paging covers the whole table.
            // For example, a TABLE_ROWS value of 1500 makes the record tab read "1 из 1500" for
            // the first record.
            this.dataPages.setPage( this.dataPages.getPage().setRecordCount( this.recordMax ) );
        } );
    }

    private void refreshRecordTab()
    {
        this.tryCall( () ->
        {
            List<RowData> dataList = new ArrayList<>();

            RowData rowData = this.currentRowData;
            if( rowData != null )
            {
                // The cursor is one-based, but the service receives it minus one. Record 1 is
                // requested as 0, and record 1500 as 1499.
                this.getDatabaseService().getTableDataRecord( rowData.getJson().getString( "name" ), this.recordIndex - 1 ).forEach( i -> dataList.add( new RowData( i ) ) );
            }

            this.tableDataRecordTableModel.setData( dataList );
            // Shows position and total, for example "3 из 1500".
            this.recordInfo.setText( Utils.formatInteger( this.recordIndex ) + " из " + Utils.formatInteger( this.recordMax ) );
        } );
    }

    private void refreshDataTab()
    {
        this.tryCall( () ->
        {
            List<String> headers = new ArrayList<>();
            List<RowData> dataList = new ArrayList<>();

            RowData rowData = this.currentRowData;
            if( rowData != null )
            {
                // Headers and grid rows are fetched in two calls for the same table name. The rows
                // use the grid page control's current page.
                headers.addAll( this.getDatabaseService().getTableDataHeaders( rowData.getJson().getString( "name" ) ) );
                this.getDatabaseService().getTableData( rowData.getJson().getString( "name" ), this.dataPages.getPage() ).forEach( i -> dataList.add( new RowData( i ) ) );
            }

            // Headers go first because setHeaders rebuilds the columns whose identifiers
            // getValueAt reads. The structure event then makes the view pick up the new column
            // set.
            this.tableDataTableModel.setHeaders( headers );
            this.tableDataTableModel.setData( dataList );
            this.tableDataTableModel.fireTableStructureChanged();
        } );
    }

    private JTabbedPane getDataPanel()
    {
        // tabPanel is assigned before any tab is added. Adding the first tab selects it and fires
        // the change listener, which reads tabPanel. With no table chosen, that first load only
        // empties the info tab and sets its flag.
        this.tabPanel = new JTabbedPane();
        // Each tab switch loads the newly selected tab if it is still stale for the current table.
        this.tabPanel.addChangeListener( cl ->
        {
            this.refreshDataTabs();
        } );
        this.tabPanel.add( getDataInfoPanel(), "Информация" );
        this.tabPanel.add( getDataRecordPanel(), "Данные (записи)" );
        this.tabPanel.add( getDataTablePanel(), "Данные (таблица)" );

        return this.tabPanel;
    }

    // Информация

    private DataTabPanel getDataInfoPanel()
    {
        // Read-only view of the info model. Its contents change through tableInfoTableModel, not
        // through this local table.
        BGUTable table = new BGUTable( this.tableInfoTableModel );

        int y = 0;

        DataTabPanel panel = new DataTabPanel();
        panel.add( new JScrollPane( table ), new GridBagConstraints( 0, y++, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    // Данные (записи)

    private DataTabPanel getDataRecordPanel()
    {
        BGUTable table = new BGUTable( this.tableDataRecordTableModel );

        DataTabPanel panel = new DataTabPanel();
        // RELATIVE rows place the navigation bar above the record table. Only the table grows with
        // the panel.
        panel.add( this.getRecordNavigationPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getRecordNavigationPanel()
    {
        // The background is read before setEditable(false) and written back afterwards, so the
        // read-only counter keeps the look it had as an editable field.
        Color bgColor = this.recordInfo.getBackground();
        this.recordInfo.setHorizontalAlignment( JTextField.CENTER );
        this.recordInfo.setEditable( false );
        this.recordInfo.setBackground( bgColor );

        JButton firstButton = new JButton( "<<" );
        firstButton.setToolTipText( "к первой записи" );
        firstButton.addActionListener( e ->
        {
            // Goes back to the first record, and reloads even when the cursor is already 1.
            this.recordIndex = 1;
            this.refreshRecordTab();
        } );

        JButton prevButton = new JButton( "<" );
        prevButton.setToolTipText( "предыдущая запись" );
        prevButton.addActionListener( e ->
        {
            // Stops at 1. From record 1 the cursor stays at 1 and the same record is fetched
            // again.
            this.recordIndex = this.recordIndex > 1 ? this.recordIndex - 1 : 1;
            this.refreshRecordTab();
        } );

        JButton nextButton = new JButton( ">" );
        nextButton.setToolTipText( "следующая запись" );
        nextButton.addActionListener( e ->
        {
            // The cursor is clamped at recordMax, the chosen table's record count.
            this.recordIndex = this.recordIndex < this.recordMax ? this.recordIndex + 1 : this.recordMax;
            this.refreshRecordTab();
        } );

        JButton lastButton = new JButton( ">>" );
        lastButton.setToolTipText( "к последней записи" );
        lastButton.addActionListener( e ->
        {
            // This jumps to recordMax, the chosen table's record count.
            this.recordIndex = this.recordMax;
            this.refreshRecordTab();
        } );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( firstButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( prevButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( this.recordInfo, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( nextButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( lastButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        return panel;
    }

    // Данные (таблица)

    private DataTabPanel getDataTablePanel()
    {
        // Page moves in the grid control reload the grid directly, without checking or setting the
        // update flag used by refreshDataTabs.
        this.dataPages.addPropertyChangeListener( ( pce ) ->
        {
            if( pce.getPropertyName().startsWith( "to" ) )
            {
                this.refreshDataTab();
            }
        } );

        BGUTable table = new BGUTable( this.tableDataTableModel );

        DataTabPanel panel = new DataTabPanel();
        // The page control sits above the grid, aligned to the top right of its cell.
        panel.add( this.dataPages, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
            GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private DatabaseService getDatabaseService()
    {
        // The service port is looked up once from the context and cached for every later call.
        if( this.databaseService == null )
        {
            this.databaseService = this.getContext().getPort( DatabaseService.class );
        }
        return this.databaseService;
    }

    @Override
    protected void initActions()
    {
        // The refresh action reruns the name search with the current module/plugin, mask, sort and
        // page.
        new AbstractBGUPanel.BGActionRefresh( this, e ->
        {
            // The module/plugin list is loaded only while the chooser is empty, so later refreshes
            // keep the user's choice.
            if( this.modulePlugins.getItemCount() == 0 )
            {
                DefaultComboBoxModel<ModulePluginItem> comboBoxModel = new DefaultComboBoxModel<>();
                this.getDatabaseService().getModulePluginList().forEach( i -> comboBoxModel.addElement( new ModulePluginItem( i ) ) );
                modulePlugins.setModel( comboBoxModel );
            }

            List<RowData> dataList = new ArrayList<>();

            // An item without an id sends 0, the same default getGuiTitle uses to leave out the id
            // suffix.
            SearchResult<String> searchResult = this.getDatabaseService().searchTableNames( this.modulePlugins.getSelectedItem().json.optInt( "id" ),
                this.tableNameMask.getText(), this.getTableNameTable().getSort(), this.pages.getPage() );
            searchResult.getList().forEach( a -> dataList.add( new RowData( a ) ) );

            // The returned page replaces the control's page, so its position and record count
            // follow the search result.
            this.pages.setPage( searchResult.getPage() );
            this.recordCount.setText( "Всего: " + Utils.formatInteger( searchResult.getPage().getRecordCount() ) );

            // Replacing the list data does not touch currentRowData, so the chosen table stays
            // open in the tabs after the list changes.
            this.tableNameTableModel.setData( dataList );
        } );
    }

    @Override
    protected void getPopupMenuItems()
    {
        // Drops the selected tables in one service call, after a confirmation dialog.
        popupMenu.add( "Удалить выделенные таблицы" ).addActionListener( ae ->
        {
            if( ClientUtils.confirm( "ВНИМАНИЕ!!! Удалить таблицы без возможности восстановления?", "Запрос" ) )
            {
                this.tryCall( () ->
                {
                    // Names come from the selected model rows. Afterwards the name list is
                    // searched again, and refreshDataTabs is called; it does nothing if the
                    // selected tab's flag is already set.
                    this.getDatabaseService().dropTables( this.tableNameTableModel.getSelectedRows().stream().map( i -> i.getJson().getString( "name" ) ).collect( Collectors.toList() ) );
                    this.performAction( "refresh" );
                    this.refreshDataTabs();
                } );
            }
        } );
    }

    // Модель данных для списка таблиц

    class TableNameTableModel
        extends BGTableModel<RowData>
    {
        public TableNameTableModel( String tableId )
        {
            super( tableId );
        }

        @Override
        protected void initColumns()
        {
            // The key given with each column, such as name, subsystem or size, is the JSON key
            // that getValueAt reads through getIdentifier.
            this.addColumn( "Название таблицы",
                100, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            this.addColumn( "Модуль/Плагин",
                200, 200, 200, "subsystem", false, HorizontalAlignmentTableCellRenderer.CENTER() );
            this.addColumn( "Размер, в Мб",
                100, 100, 100, "size", true, DecimalTableCellRenderer.DEFAULT() );
        }

        @Override
        public Object getValueAt( RowData row, int columnIndex )
            throws BGException
        {
            String identifier = this.getIdentifier( columnIndex );

            JSONObject json = row.getJson();

            // optString returns an empty string for a missing key, so rows without a column's key
            // show blank cells.
            return json.optString( identifier );
        }
    }

    // Модель данных для данных таблицы

    class TableDataTableModel
        extends BGTableModel<RowData>
    {
        /**
         * Column keys for the grid, replaced through setHeaders before each grid load.
         */
        private List<String> headers = new ArrayList<>();

        public TableDataTableModel( String tableId )
        {
            super( tableId );
        }

        public void setHeaders( List<String> headers )
        {
            // The list is stored as given, and the columns are rebuilt from it at once.
            this.headers = headers;
            this.reinitColumns();
        }

        @Override
        protected void initColumns()
        {
            // A null list leaves the grid with no columns, and so does an empty list.
            if( this.headers != null )
            {
                for( String header : this.headers )
                {
                    // Each header is both the column title and the JSON key, so grid rows must be
                    // keyed by column name.
                    this.addColumn( header, 100, 200, -1, header, true, HorizontalAlignmentTableCellRenderer.LEFT() );
                }
            }
        }

        @Override
        public Object getValueAt( RowData row, int columnIndex )
            throws BGException
        {
            String identifier = this.getIdentifier( columnIndex );

            JSONObject json = row.getJson();

            return json.optString( identifier );
        }
    }

    // Модель данных для данных записи таблицы

    class TableDataRecordTableModel
        extends BGTableModel<RowData>
    {
        public TableDataRecordTableModel( String tableId )
        {
            super( tableId );
        }

        @Override
        protected void initColumns()
        {
            // The record tab shows one row per column of the fetched record: the column name and
            // that record's value.
            this.addColumn( "Название столбца",
                100, 200, 300, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            this.addColumn( "Значение",
                100, 100, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt( RowData row, int columnIndex )
            throws BGException
        {
            String identifier = this.getIdentifier( columnIndex );

            JSONObject json = row.getJson();

            return json.optString( identifier );
        }
    }

    // Модель данных для информации таблицы

    class TableStatusTableModel
        extends BGTableModel<RowData>
    {
        public TableStatusTableModel( String tableId )
        {
            super( tableId );
        }

        @Override
        protected void initColumns()
        {
            // Parameter/value pairs from getTableInfo. refreshInfoTab reads the TABLE_ROWS entry
            // from these same rows.
            this.addColumn( "Параметр",
                100, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            this.addColumn( "Значение",
                100, 200, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValueAt( RowData row, int columnIndex )
            throws BGException
        {
            String identifier = this.getIdentifier( columnIndex );

            JSONObject json = row.getJson();

            return json.optString( identifier );
        }
    }

    // Элемент списка модулей/плагинов для фильтрации названия таблицы

    class ModulePluginItem
        implements GuiTitlable
    {
        /**
         * Parsed once from the JSON string the service returns for each module or plugin.
         */
        JSONObject json = null;

        public ModulePluginItem( String json )
        {
            this.json = new JSONObject( json );
        }

        @Override
        public String getGuiTitle()
        {
            // Example: title "Core" with id 5 gives "Core [#5]". A missing or zero id gives the
            // title alone.
            int id = json.optInt( "id" );
            return json.optString( "title" ) + (id != 0 ? " [#" + id + "]" : "");
        }
    }

    class DataTabPanel
        extends JPanel
    {
        /**
         * True once the tab has been loaded for the current table. The double-click handler clears
         * it on every tab when another table is chosen, and refreshDataTabs sets it before
         * loading.
         */
        private boolean update = false;

        public DataTabPanel()
        {
            // GridBagLayout lets the tab builders stack children with GridBagConstraints.
            super( new GridBagLayout() );
        }

        public boolean isUpdate()
        {
            return update;
        }

        public void setUpdate( boolean update )
        {
            this.update = update;
        }
    }
}
