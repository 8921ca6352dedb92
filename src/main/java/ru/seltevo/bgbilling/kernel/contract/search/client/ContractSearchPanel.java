/*
 * Builds a Swing screen with one tab per selected core search implementation that has a filter
 * type, and each filter is given this panel through setOpenPanel. doFilter stores the conditions
 * and fetches one page of FindContract results. Later pager events repeat that search for the new
 * page with the stored conditions. Results fill a table of FoundContract rows, and a double click
 * or the Open button opens the selected contract. setData rebuilds the tabs from the server's
 * selected searches and the ParameterList reply.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Поиск договоров: вкладки фильтров - реализаций поиска ядра, выбранных в "Настройке поиска"; под
 * ними найденные договоры по страницам. Двойной щелчок или "Открыть" открывает карточку
 * договора.
 */
public class ContractSearchPanel
    extends BGTabPanel {

    /** Вид поиска (код типа параметров) каждого фильтра ядра. */
    private static final Map<String, String> FILTER_TYPES = Map.of( ContractFilter_Address.class.getName(),
                                                                    String.valueOf( EntitySpecAttrType.ADDRESS.getCode() ) );

    private final JTabbedPane filters = new JTabbedPane();
    private final FoundTableModel model = new FoundTableModel();
    private final BGUTable table = new BGUTable( model );
    private final BGControlPanelPages pages = new BGControlPanelPages();
    private final JLabel found = new JLabel();
    /** Условия последнего поиска: по ним листаются страницы. */
    private Map<String, Object> lastParams;
    /**
     * Filter type of the last search; together with lastParams it stays null until the first
     * doFilter, so pager events before that run no search.
     */
    private String lastType;

    public ContractSearchPanel() {
        super( "contractSearch", "Поиск договоров" );
        module = "contract";
        jbInit();
        trySetData();
    }

    private void jbInit() {
        table.addMouseListener( new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e ) {
                // Only a double click opens a contract; a single click just selects the row.
                if( e.getClickCount() == 2 ) {
                    openSelected();
                }
            }
        } );
        pages.addPropertyChangeListener( e -> {
            // Only property events whose names start with "to" re-run the search, and they take
            // the page now shown by the pager.
            if( e.getPropertyName() != null && e.getPropertyName().startsWith( "to" ) && lastParams != null ) {
                search( lastParams, lastType, pages.getPage() );
            }
        } );
        JButton open = new JButton( "Открыть" );
        open.addActionListener( e -> openSelected() );

        JPanel bottom = new JPanel( new BorderLayout() );
        JPanel bar = new JPanel( new BorderLayout() );
        bar.add( found, BorderLayout.WEST );
        bar.add( pages, BorderLayout.CENTER );
        bar.add( open, BorderLayout.EAST );
        bottom.add( bar, BorderLayout.NORTH );
        bottom.add( new JScrollPane( table ), BorderLayout.CENTER );

        setLayout( new BorderLayout() );
        // Filters go on the left and results on the right; setData relies on the filters being a
        // direct child of this split pane.
        add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, filters, bottom ), BorderLayout.CENTER );
    }

    /**
     * Строит вкладки фильтров заново: реализации поиска и параметры договоров с сервера.
     */
    @Override
    public void setData() throws Exception {
        // Old tabs are removed so that calling setData again does not duplicate them.
        filters.removeAll();
        Document doc = getContext().getDocument( new Request().setModule( "contract" ).setAction( "ParameterList" ) );
        // A failed status gives null parameters, and setParameters then only clears each filter's
        // list, so tabs still appear but with no parameters to choose.
        Element parameters = ClientUtils.checkStatus( doc ) ? XMLUtils.selectElement( doc, "//parameters" ) : null;
        for( SearchImplementation search : getContext().getPort( ContractSearchService.class, 0 ).getSelectedSearches() ) {
            String type = FILTER_TYPES.get( search.getPathToImplClass() );
            // Module implementations and core classes absent from FILTER_TYPES are skipped; in the
            // map shown, only the address filter has a type.
            if( search.getModuleId() != 0 || type == null ) {
                continue;
            }
            // The class must extend ContractFilter_Default and have a constructor taking the type
            // string; any reflection failure propagates out of setData.
            ContractFilter_Default filter = (ContractFilter_Default)Class.forName( search.getPathToImplClass() )
                .getConstructor( String.class ).newInstance( type );
            filter.setOpenPanel( this );
            filter.setParametersList( parameters );
            filters.addTab( search.getTitle(), filter );
        }
        // вкладки могли появиться в пустой до того панели фильтров нулевой ширины
        ((JSplitPane)filters.getParent()).resetToPreferredSizes();
    }

    /**
     * Поиск по условиям params фильтра вида type: с первой страницы (newPage) или с текущей.
     */
    public void doFilter( Map<String, Object> params, String type, boolean newPage ) {
        // A new search resets the pager to page 1 before the current page is read.
        if( newPage ) {
            pages.setPageIndex( 1 );
        }
        // Stored so pager navigation can repeat the same conditions.
        lastParams = params;
        lastType = type;
        search( params, type, pages.getPage() );
    }

    private void search( Map<String, Object> params, String type, Page page ) {
        Request request = new Request().setModule( "contract" ).setAction( "FindContract" ).setAttribute( "type", type )
            .setAttribute( "pageIndex", page.getPageIndex() ).setAttribute( "pageSize", page.getPageSize() );
        params.forEach( request::setAttribute );
        Document doc = getContext().getDocument( request );
        // If the status check fails, the table, counter and pager keep their previous contents.
        if( !ClientUtils.checkStatus( doc ) ) {
            return;
        }
        Element contracts = XMLUtils.selectElement( doc, "//contracts" );
        List<FoundContract> rows = new ArrayList<>();
        // Each item must carry a numeric id attribute, otherwise parseInt throws.
        for( Element item : XMLUtils.selectElements( contracts, "item" ) ) {
            rows.add( new FoundContract( Integer.parseInt( item.getAttribute( "id" ) ), item.getAttribute( "title" ), item.getAttribute( "comment" ),
                                         item.getAttribute( "address" ) ) );
        }
        model.setData( rows );
        // recordCount is the total across all pages, not the number of rows on this page; the
        // pager receives a new Page with the same index and size plus this total.
        int count = Integer.parseInt( contracts.getAttribute( "recordCount" ) );
        found.setText( "Найдено: " + count + "  " );
        pages.setPage( new Page( page.getPageIndex(), page.getPageSize() ).setRecordCount( count ) );
    }

    private void openSelected() {
        // With no selected row nothing is opened.
        FoundContract contract = model.getSelectedRow();
        if( contract != null ) {
            ClientUtils.openContract( contract.getId() );
        }
    }

    /**
     * Найденный договор: код, номер, комментарий, адрес.
     */
    public static class FoundContract {

        /**
         * The row is immutable, and the package-private constructor means only this package
         * creates rows.
         */
        private final int id;
        private final String title;
        private final String comment;
        private final String address;

        FoundContract( int id, String title, String comment, String address ) {
            this.id = id;
            this.title = title;
            this.comment = comment;
            this.address = address;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getComment() {
            return comment;
        }

        public String getAddress() {
            return address;
        }
    }

    private static class FoundTableModel
        extends BGTableModel<FoundContract> {

        FoundTableModel() {
            super( ContractSearchPanel.class.getName() );
        }

        @Override
        protected void initColumns() {
            // Columns bind to the title, address and comment properties of FoundContract; the id
            // is kept but not shown.
            addColumn( "Договор", 150, 80, -1, "title", true );
            addColumn( "Адрес", 300, 100, -1, "address", true );
            addColumn( "Комментарий", 250, 100, -1, "comment", true );
        }
    }
}
