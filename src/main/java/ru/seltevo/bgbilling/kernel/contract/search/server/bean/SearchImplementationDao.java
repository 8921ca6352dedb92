/*
 * Reads and changes the tables of known and selected contract search implementations over a
 * connection supplied by the caller. Both listing queries share one private mapper that reads four
 * columns by position: title, class, module id and module title. selectedList supplies NULL for
 * the title to fit that shape. Selected entries are identified by class and module id, and
 * addSelected inserts without checking, so isSelected is what lets a caller avoid duplicates.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;

/**
 * Реализации поиска договоров: известные серверу (contract_search_impl) и выбранные
 * (contract_search_selected).
 */
public class SearchImplementationDao {

    private final Connection con;

    public SearchImplementationDao( Connection con ) {
        this.con = con;
    }

    /**
     * Реализации, известные серверу, по модулю и названию.
     */
    public List<SearchImplementation> list() throws SQLException {
        // Sorted by module id and then title, so implementations of one module stay together.
        return list( "SELECT i.title, i.class, i.module_id, m.title FROM contract_search_impl AS i"
            + " LEFT JOIN module AS m ON m.id=i.module_id ORDER BY i.module_id, i.title" );
    }

    /**
     * Выбранные реализации в порядке добавления; названия у них не заполнены.
     */
    public List<SearchImplementation> selectedList() throws SQLException {
        // Rows are ordered by their id in contract_search_selected; the title column is a literal
        // NULL.
        return list( "SELECT NULL, s.class, s.module_id, m.title FROM contract_search_selected AS s"
            + " LEFT JOIN module AS m ON m.id=s.module_id ORDER BY s.id" );
    }

    /**
     * Выбрана ли реализация.
     */
    public boolean isSelected( String implClass, int moduleId ) throws SQLException {
        // Both class and module id must match; the same class under another module counts as a
        // different entry.
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM contract_search_selected WHERE class=? AND module_id=?" ) ) {
            ps.setString( 1, implClass );
            ps.setInt( 2, moduleId );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next();
            }
        }
    }

    public void addSelected( String implClass, int moduleId ) throws SQLException {
        // Inserts unconditionally; a pair already selected gets a second row.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_search_selected (class, module_id) VALUES (?, ?)" ) ) {
            ps.setString( 1, implClass );
            ps.setInt( 2, moduleId );
            ps.executeUpdate();
        }
    }

    public void deleteSelected( String implClass, int moduleId ) throws SQLException {
        // Removes every row with this class and module id.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_search_selected WHERE class=? AND module_id=?" ) ) {
            ps.setString( 1, implClass );
            ps.setInt( 2, moduleId );
            ps.executeUpdate();
        }
    }

    private List<SearchImplementation> list( String query ) throws SQLException {
        List<SearchImplementation> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                SearchImplementation search = new SearchImplementation();
                search.setTitle( rs.getString( 1 ) );
                search.setPathToImplClass( rs.getString( 2 ) );
                // getInt returns 0 for a NULL module_id, so such a row is treated as a core
                // implementation.
                search.setModuleId( rs.getInt( 3 ) );
                // Module id 0 shows "Ядро"; otherwise the joined module title is used, or "#" plus
                // the id when no module row matches, for example "#7" for a missing module 7.
                search.setModuleTitle( search.getModuleId() == 0 ? "Ядро"
                    : rs.getString( 4 ) != null ? rs.getString( 4 ) : "#" + search.getModuleId() );
                result.add( search );
            }
        }
        return result;
    }
}
