/*
 * Manages tariff plan rows, each pointing to its own tariff tree. create makes a new tree and then
 * a plan that refers to it. copy duplicates the plan row, its tree nodes, contract labels and
 * variables. delete removes the tree, variable values, variables, labels and group links before
 * the plan row. Every step is a separate statement through TariffDao.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffTreeNode;

/**
 * Тарифные планы; у плана (и персонального тарифа) своё дерево тарифа.
 */
public class TariffPlanDao
    extends TariffDao {

    public TariffPlanDao( Connection con ) {
        super( con );
    }

    public int create( String title, boolean used ) throws BGException {
        // newTree() runs before the INSERT because arguments are evaluated first; the plan's
        // generated id is returned.
        return update( "INSERT INTO tariff_plan (title, used, tree_id) VALUES (?, ?, ?)", title, used, newTree() );
    }

    /**
     * Копия плана с копией дерева и меток договоров; переменные копии наследуются от переменных
     * плана (значение - из родительского тарифа). Возвращает код копии.
     */
    public int copy( int id ) throws BGException {
        // The new tree must exist first so the INSERT ... SELECT can put its id into the copy.
        int treeId = newTree();
        int newId = update( "INSERT INTO tariff_plan (title, used, title_web, use_title_in_web, face, mask, config, comment, description, tree_id)"
                            + " SELECT CONCAT('Копия ', title), used, title_web, use_title_in_web, face, mask, config, comment, description, ? FROM tariff_plan WHERE id=?",
                            treeId, id );
        // Maps old node ids to new ones. Nodes arrive ordered by id, and a parent already copied
        // supplies the new parent id; otherwise 0 is used. Example: old 10 (root) and 11 (child of
        // 10) become 50 with parent 0 and 51 with parent 50.
        Map<Integer, Integer> ids = new HashMap<>();
        for( TariffTreeNode node : nodes( treeId( id ) ) ) {
            ids.put( node.getId(), update( "INSERT INTO tariff_tree_node (tree_id, parent_id, title, data) VALUES (?, ?, ?, ?)", treeId,
                                           ids.getOrDefault( node.getParentId(), 0 ), node.getTitle(), node.getData() ) );
        }
        update( "INSERT INTO tariff_contract_label (tpid, label_id) SELECT ?, label_id FROM tariff_contract_label WHERE tpid=?", newId, id );
        // Each copied variable keeps the source variable's id in up_id; values in tariff_var_value
        // are not copied.
        update( "INSERT INTO tariff_var (tpid, up_id, mid, type, title, default_value) SELECT ?, id, mid, type, title, NULL FROM tariff_var WHERE tpid=?", newId, id );
        return newId;
    }

    public void delete( int id ) throws BGException {
        // Looking up the tree first throws for an unknown plan before anything is deleted.
        int treeId = treeId( id );
        update( "DELETE FROM tariff_tree_node WHERE tree_id=?", treeId );
        update( "DELETE FROM tariff_tree WHERE id=?", treeId );
        // Values are deleted through a join on tariff_var, so this must run before the tariff_var
        // rows go.
        update( "DELETE v FROM tariff_var_value v JOIN tariff_var t ON t.id=v.var_id WHERE t.tpid=?", id );
        for( String table : new String[] { "tariff_var", "tariff_contract_label", "tariff_group_tariff" } ) {
            // Table names come from the fixed array above.
            update( "DELETE FROM " + table + " WHERE tpid=?", id );
        }
        update( "DELETE FROM tariff_plan WHERE id=?", id );
    }

    private int treeId( int id ) throws BGException {
        // get yields null when no plan row matches, which is turned into an error.
        Integer treeId = get( "SELECT tree_id FROM tariff_plan WHERE id=?", rs -> rs.getInt( 1 ), id );
        if( treeId == null ) {
            throw new BGException( "Тарифный план не найден: " + id );
        }
        return treeId;
    }

    public int newTree() throws BGException {
        // The tree row holds only flush_time; its generated key is the tree id.
        return update( "INSERT INTO tariff_tree (flush_time) VALUES (NULL)" );
    }

    /**
     * Узлы дерева, родители раньше детей.
     */
    public List<TariffTreeNode> nodes( int treeId ) throws BGException {
        // Ordering by id puts parents before children only as long as each parent has a smaller id
        // than its children.
        return list( "SELECT id, tree_id AS treeId, parent_id AS parentId, title, data FROM tariff_tree_node WHERE tree_id=? ORDER BY id", bean( TariffTreeNode.class ),
                     treeId );
    }
}
