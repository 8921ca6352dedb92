/*
 * Serves a contract's tariff data as a web service: its tariff plan bindings with their variables
 * and counters, its default tariff group, its personal tariffs, and the data for the tariff editor
 * dialog. Each method opens a fresh TariffPlanDao on the request connection and runs one or two
 * parameterised SQL statements through its list, get or update calls. contractTariffUpdate inserts
 * when the id is not positive and then always updates, so contractTariffMasterDataGet only has to
 * reset the id to 0 to make the editor save a copy as a new row. Rows read with TARIFF_SELECT are
 * mapped by position in tariff, while the other queries give column aliases to TariffDao.bean.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService" )
public class ContractTariffServiceImpl
    extends AbstractService
    implements ContractTariffService {

    /**
     * Column order here is the order tariff reads by index, so columns must not be reordered or
     * inserted without changing tariff as well.
     */
    private static final String TARIFF_SELECT = "SELECT id, cid, tariff_plan_id, tariff_group_id, pos, date1, date2, comment FROM contract_tariff";
    /**
     * The aliases spell the property names of PersonalTariff, which TariffDao.bean fills from
     * these columns.
     */
    private static final String PERSONAL_SELECT = "SELECT id, cid AS contractId, title, title_web AS titleWeb, pos, date1, date2, config, tree_id AS treeId"
                                                  + " FROM personal_tariff";

    /**
     * Builds a new DAO on every call, so one method may create several, all over the connection
     * returned by getConnection.
     */
    private TariffPlanDao dao() {
        return new TariffPlanDao( getConnection() );
    }

    @Override
    public List<ContractTariff> contractTariffList( int contractId, Date date, int tariffPlanId, int tariffGroupId ) throws BGException {
        // A null date turns off the period test; otherwise only rows whose period contains the
        // date pass, with an open end on either side counting as unbounded. A plan or group id of
        // 0 turns off that filter, so (contractId, null, 0, 0) lists all of the contract's rows,
        // ordered by start date and then by id.
        return dao().list( TARIFF_SELECT + " WHERE cid=? AND (? IS NULL OR ((date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)))"
                           + " AND (?=0 OR tariff_plan_id=?) AND (?=0 OR tariff_group_id=?) ORDER BY date1, id", this::tariff,
                           contractId, date, date, date, tariffPlanId, tariffPlanId, tariffGroupId, tariffGroupId );
    }

    /**
     * Reads columns by position in TARIFF_SELECT order; a NULL date becomes a null bound of the
     * Period.
     */
    private ContractTariff tariff( ResultSet rs ) throws SQLException {
        ContractTariff tariff = new ContractTariff();
        tariff.setId( rs.getInt( 1 ) );
        tariff.setContractId( rs.getInt( 2 ) );
        tariff.setTariffPlanId( rs.getInt( 3 ) );
        tariff.setTariffGroupId( rs.getInt( 4 ) );
        tariff.setPosition( rs.getInt( 5 ) );
        tariff.setPeriod( new Period( rs.getDate( 6 ), rs.getDate( 7 ) ) );
        tariff.setComment( rs.getString( 8 ) );
        return tariff;
    }

    @Override
    public int contractTariffUpdate( ContractTariff t ) throws BGException {
        // A positive id means an existing row; otherwise a placeholder row with plan 0 is
        // inserted, and the value update returns for it is used as the new id.
        int id = t.getId() > 0 ? t.getId() : dao().update( "INSERT INTO contract_tariff (cid, tariff_plan_id) VALUES (?, 0)", t.getContractId() );
        // Runs for both new and existing rows, so every field is always overwritten; getPeriod
        // must not be null.
        dao().update( "UPDATE contract_tariff SET tariff_plan_id=?, tariff_group_id=?, pos=?, date1=?, date2=?, comment=? WHERE id=?", t.getTariffPlanId(),
                      t.getTariffGroupId(), t.getPosition(), t.getPeriod().getDateFrom(), t.getPeriod().getDateTo(), t.getComment(), id );
        return id;
    }

    @Override
    public void contractTariffDelete( int id ) throws BGException {
        // The multi-table DELETE removes the tariff row together with any variable values and
        // counters joined to it; the LEFT JOINs let it delete a tariff that has neither.
        dao().update( "DELETE t, v, c FROM contract_tariff t LEFT JOIN contract_tariff_var v ON v.contract_tariff_id=t.id"
                      + " LEFT JOIN contract_tariff_counter c ON c.contract_tariff_id=t.id WHERE t.id=?", id );
    }

    @Override
    public List<ContractTariffVar> contractTariffVars( int contractTariffId ) throws BGException {
        // Lists every variable of the plan bound to this contract tariff, whether or not it has a
        // value: cv.value is NULL when there is no override, and a missing default becomes an
        // empty string.
        return dao().list( "SELECT t.id AS contractTariffId, v.id AS tariffVarId, v.title, IFNULL(v.default_value, '') AS defaultValue, cv.value"
                           + " FROM contract_tariff t JOIN tariff_var v ON v.tpid=t.tariff_plan_id"
                           + " LEFT JOIN contract_tariff_var cv ON cv.contract_tariff_id=t.id AND cv.var_id=v.id WHERE t.id=? ORDER BY v.title",
                           TariffDao.bean( ContractTariffVar.class ), contractTariffId );
    }

    @Override
    public void contractTariffVarUpdate( ContractTariffVar var ) throws BGException {
        // Deleting first makes the update an upsert of at most one row per tariff and variable.
        dao().update( "DELETE FROM contract_tariff_var WHERE contract_tariff_id=? AND var_id=?", var.getContractTariffId(), var.getTariffVarId() );
        // A null value only clears the override, which contractTariffVars then reports as a null
        // value.
        if( var.getValue() != null ) {
            dao().update( "INSERT INTO contract_tariff_var (contract_tariff_id, var_id, value) VALUES (?, ?, ?)", var.getContractTariffId(),
                          var.getTariffVarId(), var.getValue() );
        }
    }

    @Override
    public List<KeyValue> contractTariffCounters( int contractTariffId ) throws BGException {
        // `key` is backquoted because KEY is a reserved word in MySQL.
        return dao().list( "SELECT title AS `key`, value FROM contract_tariff_counter WHERE contract_tariff_id=? ORDER BY title", TariffDao.bean( KeyValue.class ),
                           contractTariffId );
    }

    @Override
    public ContractTariffGroup contractTariffGroupGet( int contractId ) throws BGException {
        // Returns what get returns when the contract has no group row; contractTariffMasterDataGet
        // treats a null result as group 0.
        return dao().get( "SELECT cid AS contractId, gid AS tariffGroupId FROM contract_tariff_group WHERE cid=?", TariffDao.bean( ContractTariffGroup.class ),
                          contractId );
    }

    @Override
    public List<TariffGroup> contractTariffGroupList( int contractId ) throws BGException {
        return new TariffGroupDao( getConnection() ).list();
    }

    @Override
    public void contractTariffGroupSet( int contractId, int tariffGroupId ) throws BGException {
        // REPLACE INTO deletes any row that clashes on a unique key and inserts the new pair, so
        // the call works whether or not a group was already set.
        dao().update( "REPLACE INTO contract_tariff_group (cid, gid) VALUES (?, ?)", contractId, tariffGroupId );
    }

    @Override
    public List<KeyValue> contractTariffMasterFilters( Integer moduleId ) throws BGException {
        // The keys are the filter values contractTariffMasterDataGet understands.
        return List.of( new KeyValue( "used", "Используемые" ), new KeyValue( "group", "Группы договора по умолчанию" ), new KeyValue( "all", "Все" ) );
    }

    @Override
    public ContractTariffMasterData contractTariffMasterDataGet( ContractTariffMasterDataParam param ) throws BGException {
        ContractTariffMasterData data = new ContractTariffMasterData();
        int groupId = 0;
        // Only the "group" filter restricts plans to a group; with no group row for the contract,
        // groupId stays 0 and no group restriction applies.
        if( "group".equals( param.getFilterKey() ) ) {
            ContractTariffGroup group = contractTariffGroupGet( param.getContractId() );
            groupId = group != null ? group.getTariffGroupId() : 0;
        }
        // Any key other than "all" (including "used" and null) shows only used plans.
        data.setTariffs( plans( !"all".equals( param.getFilterKey() ), groupId ) );
        // The two placeholder entries come first, with ids -1 and 0, ahead of the real groups; a
        // new tariff starts on -1.
        data.getTariffGroups().add( new IdTitle( -1, "<по умолчанию>" ) );
        data.getTariffGroups().add( new IdTitle( 0, "<не установлена>" ) );
        contractTariffGroupList( param.getContractId() ).forEach( g -> data.getTariffGroups().add( g.toIdTitle() ) );

        // NEW never reads the database; other modes load the row by id and fall back to a fresh
        // tariff when no row is found.
        ContractTariff tariff = param.getMode() == ContractTariffMasterDataMode.NEW ? null
                                : dao().get( TARIFF_SELECT + " WHERE id=?", this::tariff, param.getContractTariffId() );
        // A fresh tariff belongs to the requested contract, uses the default group entry -1, and
        // starts today with an open end.
        if( tariff == null ) {
            tariff = new ContractTariff();
            tariff.setContractId( param.getContractId() );
            tariff.setTariffGroupId( -1 );
            tariff.setPeriod( new Period( LocalDate.now(), null ) );
        }
        else if( param.getMode() != ContractTariffMasterDataMode.EDIT ) {
            // копия и смена тарифа - новый тариф договора с сегодняшнего дня
            tariff.setId( 0 );
            // The id is reset to 0 above so that contractTariffUpdate inserts a copy instead of
            // overwriting the source row. The start date goes through Period so that today's
            // LocalDate becomes the date type Period stores.
            tariff.getPeriod().setDateFrom( new Period( LocalDate.now(), null ).getDateFrom() );
        }
        data.setContractTariff( tariff );
        return data;
    }

    private List<IdTitle> plans( boolean onlyUsed, int groupId ) throws BGException {
        // Each flag or id of 0 switches its condition off. For example plans(true, 5) gives used
        // plans in group 5, and plans(false, 0) gives all plans sorted by title.
        return dao().list( "SELECT id, title FROM tariff_plan WHERE (?=0 OR used=1) AND (?=0 OR id IN (SELECT tpid FROM tariff_group_tariff WHERE gid=?))"
                           + " ORDER BY title", TariffDao.bean( IdTitle.class ), onlyUsed ? 1 : 0, groupId, groupId );
    }

    @Override
    public List<IdTitle> contractTariffModuleList( int contractId ) throws BGException {
        return dao().list( "SELECT m.id, m.title FROM contract_module c JOIN module m ON m.id=c.mid WHERE c.cid=? ORDER BY m.id",
                           TariffDao.bean( IdTitle.class ), contractId );
    }

    @Override
    public List<IdTitle> contractTariffListByParam( int contractId, int tariffPlanId, int moduleId, boolean onlyUsed, boolean contractFilter,
                                                    int tariffGroupId ) throws BGException {
        // Only onlyUsed and tariffGroupId affect the result; the list is the same one plans gives
        // the editor.
        return plans( onlyUsed, tariffGroupId );
    }

    @Override
    public List<PersonalTariff> personalTariffList( int contractId ) throws BGException {
        // Ordered by position and then by start date.
        return dao().list( PERSONAL_SELECT + " WHERE cid=? ORDER BY pos, date1", TariffDao.bean( PersonalTariff.class ), contractId );
    }

    @Override
    public PersonalTariff personalTariffGet( int id ) throws BGException {
        return dao().get( PERSONAL_SELECT + " WHERE id=?", TariffDao.bean( PersonalTariff.class ), id );
    }

    @Override
    public void personalTariffUpdate( int contractId, PersonalTariff t ) throws BGException {
        // A new personal tariff first gets its own tariff tree from newTree and a row with an
        // empty title; the update below then fills every field.
        int id = t.getId() > 0 ? t.getId() : dao().update( "INSERT INTO personal_tariff (cid, title, tree_id) VALUES (?, '', ?)", contractId, dao().newTree() );
        // The cid condition means an id belonging to another contract changes nothing.
        dao().update( "UPDATE personal_tariff SET title=?, title_web=?, pos=?, date1=?, date2=?, config=? WHERE id=? AND cid=?", t.getTitle(),
                      t.getTitleWeb(), t.getPos(), t.getDate1(), t.getDate2(), t.getConfig(), id, contractId );
    }

    @Override
    public void personalTariffDelete( int contractId, int id ) throws BGException {
        // Deletes the personal tariff together with its tariff tree and that tree's nodes, but
        // only when the id belongs to the given contract.
        dao().update( "DELETE p, t, n FROM personal_tariff p LEFT JOIN tariff_tree t ON t.id=p.tree_id LEFT JOIN tariff_tree_node n ON n.tree_id=p.tree_id"
                      + " WHERE p.id=? AND p.cid=?", id, contractId );
    }
}
