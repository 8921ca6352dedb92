/*
 * Serves tariff plans, plan labels, plan groups, tariff variables and their values, and tariff
 * tree nodes as a web service. Each method builds a fresh DAO on getConnection() and runs its SQL
 * through the TariffDao helpers. Group work is handed to TariffGroupDao, and plan creation goes
 * through TariffPlanDao so that a new plan receives its own tree. No state is kept between calls;
 * rows are mapped to beans through column aliases.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.model.IdTitle;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService" )
public class TariffServiceImpl
    extends AbstractService
    implements TariffService {

    /** default_value NULL - значение из родительского тарифа: клиенту - пустая строка. */
    private static final String VAR_SELECT = "SELECT id, tpid AS tariffPlanId, up_id AS upId, mid AS moduleId, type, title, IFNULL(default_value, '') AS defaultValue"
                                             + " FROM tariff_var";

    private TariffPlanDao dao() {
        return new TariffPlanDao( getConnection() );
    }

    @Override
    public List<TariffPlan> tariffPlanList( List<Integer> labelIds ) throws BGException {
        // A null or empty label list returns every plan; otherwise it returns plans linked to any
        // of the labels. Example: labels 3 and 7 give "IN (?,?)" bound to 3 and 7.
        boolean all = labelIds == null || labelIds.isEmpty();
        return dao().list( "SELECT id, title, used FROM tariff_plan" + (all ? "" : " WHERE id IN (SELECT tpid FROM tariff_plan_label WHERE label_id IN ("
                                                                                   + TariffDao.in( labelIds ) + "))") + " ORDER BY title",
                           TariffDao.bean( TariffPlan.class ), all ? new Object[0] : labelIds.toArray() );
    }

    @Override
    public List<IdTitle> tariffPlanTitles() throws BGException {
        return dao().list( "SELECT id, title FROM tariff_plan ORDER BY title", TariffDao.bean( IdTitle.class ) );
    }

    @Override
    public int tariffPlanUpdate( TariffPlan plan ) throws BGException {
        // An id below 1 creates the plan along with a new tree; otherwise only title and used
        // change.
        if( plan.getId() < 1 ) {
            return dao().create( plan.getTitle(), plan.isUsed() );
        }
        dao().update( "UPDATE tariff_plan SET title=?, used=? WHERE id=?", plan.getTitle(), plan.isUsed(), plan.getId() );
        return plan.getId();
    }

    @Override
    public List<TariffLabelItem> getTariffLabelTreeItemList( int tariffPlanId ) throws BGException {
        // The plan id sits in the ON clause, so every label is listed and selected is true only
        // where that plan is linked.
        return dao().list( "SELECT l.id, l.parent_id AS parentId, l.title, pl.tpid IS NOT NULL AS selected FROM tariff_label l"
                           + " LEFT JOIN tariff_plan_label pl ON pl.label_id=l.id AND pl.tpid=? ORDER BY l.title", TariffDao.bean( TariffLabelItem.class ), tariffPlanId );
    }

    @Override
    public void setTariffLabelTreeItemList( int tariffPlanId, List<TariffLabelItem> items ) throws BGException {
        // Links are replaced wholesale: all are removed, and then only selected items are
        // inserted; a null list clears every link.
        dao().update( "DELETE FROM tariff_plan_label WHERE tpid=?", tariffPlanId );
        for( TariffLabelItem item : items != null ? items : List.<TariffLabelItem>of() ) {
            if( item.isSelected() ) {
                dao().update( "INSERT INTO tariff_plan_label (tpid, label_id) VALUES (?, ?)", tariffPlanId, item.getId() );
            }
        }
    }

    @Override
    public int tariffLabelUpdate( TariffLabelItem item ) throws BGException {
        if( item.getId() < 1 ) {
            // A new label returns its generated id; an update changes only the title, never the
            // parent.
            return dao().update( "INSERT INTO tariff_label (parent_id, title) VALUES (?, ?)", item.getParentId(), item.getTitle() );
        }
        dao().update( "UPDATE tariff_label SET title=? WHERE id=?", item.getTitle(), item.getId() );
        return item.getId();
    }

    @Override
    public List<TariffGroup> tariffGroupList() throws BGException {
        return groups().list();
    }

    @Override
    public TariffGroup tariffGroupGet( int id ) throws BGException {
        return groups().get( id );
    }

    @Override
    public void tariffGroupUpdate( TariffGroup tariffGroup ) throws BGException {
        groups().update( tariffGroup );
    }

    @Override
    public void tariffGroupDelete( int id ) throws BGException {
        groups().delete( id );
    }

    private TariffGroupDao groups() {
        return new TariffGroupDao( getConnection() );
    }

    @Override
    public List<TariffVar> tariffVars( Integer moduleId, List<Integer> tariffPlanIds ) throws BGException {
        // Plan ids come first to fill the IN placeholders, then the module id for mid=?. Example:
        // plans 1 and 2 with module 5 bind 1, 2, 5.
        List<Object> params = new ArrayList<>( tariffPlanIds );
        if( moduleId != null ) {
            params.add( moduleId );
        }
        return dao().list( VAR_SELECT + " WHERE tpid IN (" + TariffDao.in( tariffPlanIds ) + ")" + (moduleId != null ? " AND mid=?" : "") + " ORDER BY id",
                           TariffDao.bean( TariffVar.class ), params.toArray() );
    }

    @Override
    public TariffVar tariffVarGet( int id ) throws BGException {
        return dao().get( VAR_SELECT + " WHERE id=?", TariffDao.bean( TariffVar.class ), id );
    }

    @Override
    public void tariffVarUpdate( TariffVar v ) throws BGException {
        // The type is stored by enum name, which bean() reads back with Enum.valueOf; an update
        // never moves a variable to another plan.
        if( v.getId() < 1 ) {
            dao().update( "INSERT INTO tariff_var (tpid, mid, type, title, default_value) VALUES (?, ?, ?, ?, ?)", v.getTariffPlanId(), v.getModuleId(),
                          v.getType().name(), v.getTitle(), v.getDefaultValue() );
        }
        else {
            dao().update( "UPDATE tariff_var SET mid=?, type=?, title=?, default_value=? WHERE id=?", v.getModuleId(), v.getType().name(), v.getTitle(),
                          v.getDefaultValue(), v.getId() );
        }
    }

    @Override
    public void tariffVarDelete( int id ) throws BGException {
        // Values are deleted before variables. Both cover the variable itself and the variables
        // whose up_id points to it, one level deep.
        dao().update( "DELETE v FROM tariff_var_value v JOIN tariff_var t ON t.id=v.var_id WHERE t.id=? OR t.up_id=?", id, id );
        dao().update( "DELETE FROM tariff_var WHERE id=? OR up_id=?", id, id );
    }

    @Override
    public List<IdTitle> tariffVarListItems( int moduleId, String varTypeCode ) throws BGException {
        // Only "status" and "ipCategory" have a list table, the latter per module id; any other
        // code gives an empty list.
        String table = switch( varTypeCode ) {
            case "status" -> "contract_status_list";
            case "ipCategory" -> "ip_resource_category_" + moduleId;
            default -> null;
        };
        return table == null ? new ArrayList<>() : dao().list( "SELECT id, title FROM " + table + " ORDER BY id", TariffDao.bean( IdTitle.class ) );
    }

    @Override
    public void tariffVarValueSet( TariffVarValue value ) throws BGException {
        // Always inserts a new value row; a null period stores both dates as null.
        dao().update( "INSERT INTO tariff_var_value (var_id, date1, date2, value) VALUES (?, ?, ?, ?)", value.getTariffVarId(),
                      value.getPeriod() != null ? value.getPeriod().getDateFrom() : null, value.getPeriod() != null ? value.getPeriod().getDateTo() : null,
                      value.getValue() );
    }

    @Override
    public void tariffVarValueDelete( TariffVarValue value ) throws BGException {
        dao().update( "DELETE FROM tariff_var_value WHERE id=?", value.getId() );
    }

    @Override
    public List<TariffTreeNode> tariffTreeNodeList( int treeId ) throws BGException {
        return dao().nodes( treeId );
    }

    @Override
    public int tariffTreeNodeUpdate( TariffTreeNode node ) throws BGException {
        if( node.getId() < 1 ) {
            // Returns the generated id of a new node; an update changes title and data but not
            // parent or tree.
            return dao().update( "INSERT INTO tariff_tree_node (tree_id, parent_id, title, data) VALUES (?, ?, ?, ?)", node.getTreeId(), node.getParentId(),
                                 node.getTitle(), node.getData() );
        }
        dao().update( "UPDATE tariff_tree_node SET title=?, data=? WHERE id=?", node.getTitle(), node.getData(), node.getId() );
        return node.getId();
    }

    @Override
    public void tariffTreeNodeDelete( int id ) throws BGException {
        // Depth-first: children are deleted before their parent. Example: node 5 with child 6,
        // which has child 7, is deleted in the order 7, 6, 5.
        for( int child : dao().list( "SELECT id FROM tariff_tree_node WHERE parent_id=?", rs -> rs.getInt( 1 ), id ) ) {
            tariffTreeNodeDelete( child );
        }
        dao().update( "DELETE FROM tariff_tree_node WHERE id=?", id );
    }

    @Override
    public void tariffTreeFlush( int treeId ) throws BGException {
        // Stamps the tree with the database's current time.
        dao().update( "UPDATE tariff_tree SET flush_time=NOW() WHERE id=?", treeId );
    }
}
