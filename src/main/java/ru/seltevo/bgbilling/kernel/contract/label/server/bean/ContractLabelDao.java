/*
 * Builds the contract label hierarchy in memory from one query over contract_label and returns one
 * subtree, either nested or flattened. Every row is read first and only then linked to its parent,
 * so the order of the rows never affects the linking.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;

/**
 * Метки договоров (contract_label).
 */
public class ContractLabelDao {

    private final Connection con;

    public ContractLabelDao( Connection con ) {
        this.con = con;
    }

    /**
     * Метки под parentId (-1 или 0 - верхний уровень) с дочерними метками; при flat - одним
     * списком в порядке обхода дерева.
     */
    public List<ContractLabelTreeItem> tree( int parentId, boolean flat ) throws SQLException {
        // The map is keyed by label id. Insertion follows the query's title, id sort, so every
        // child list ends up sorted by title.
        Map<Integer, ContractLabelTreeItem> items = new LinkedHashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_id, title FROM contract_label ORDER BY title, id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                items.put( rs.getInt( 1 ), new ContractLabelTreeItem( rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ) ) );
            }
        }
        ContractLabelTreeItem root = new ContractLabelTreeItem( 0, -1, "" );
        for( ContractLabelTreeItem item : items.values() ) {
            // A label whose parent id is not a known label, 0 included, hangs under the synthetic
            // root and so counts as top level.
            items.getOrDefault( item.getParentId(), root ).getChildren().add( item );
        }
        // An id that names no label, such as -1 or 0, selects the root's children, which is the
        // whole top level.
        List<ContractLabelTreeItem> result = items.getOrDefault( parentId, root ).getChildren();
        if( flat ) {
            List<ContractLabelTreeItem> list = new ArrayList<>();
            flatten( result, list );
            result = list;
        }
        return result;
    }

    /**
     * The traversal is pre-order, so each label comes before its descendants: A over B over C
     * gives [A, B, C]. Children are cleared only after recursing into them, so the flat list
     * carries no nesting.
     */
    private static void flatten( List<ContractLabelTreeItem> items, List<ContractLabelTreeItem> result ) {
        for( ContractLabelTreeItem item : items ) {
            result.add( item );
            flatten( item.getChildren(), result );
            item.setChildren( new ArrayList<>() );
        }
    }
}
