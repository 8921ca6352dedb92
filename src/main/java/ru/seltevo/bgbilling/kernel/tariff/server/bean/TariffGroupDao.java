/*
 * Stores tariff plan groups and their dated plan links with the TariffDao helpers. list maps
 * columns through aliases that match the bean's setters, and get picks one group from that list
 * and attaches its plans. update inserts or changes the group row and then rewrites all of its
 * plan links, and delete removes the links before the group. The empty close lets the DAO sit in
 * try-with-resources without closing the shared connection.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;

/**
 * Группы тарифных планов (tariff_group) и планы групп на период (tariff_group_tariff).
 */
public class TariffGroupDao
    extends TariffDao
    implements AutoCloseable {

    public TariffGroupDao( Connection con ) {
        super( con );
    }

    public List<TariffGroup> list() throws BGException {
        // The aliases are required because bean() matches column labels to setter names.
        return list( "SELECT id, title, pos, transfer_mode AS transferMode, days_forward AS daysForward, domain_id AS domainId FROM tariff_group ORDER BY pos, title",
                     bean( TariffGroup.class ) );
    }

    /**
     * Группа с её планами, либо null.
     */
    public TariffGroup get( int id ) throws BGException {
        // The group is found by filtering the full list in memory; an unknown id gives null.
        TariffGroup group = list().stream().filter( g -> g.getId() == id ).findFirst().orElse( null );
        if( group != null ) {
            // The LEFT JOIN keeps links to plans that no longer exist, leaving their title null;
            // tpid is aliased to id so setId receives the plan id.
            group.setPlanList( list( "SELECT g.tpid AS id, p.title, g.comment, g.date1, g.date2 FROM tariff_group_tariff g LEFT JOIN tariff_plan p ON p.id=g.tpid"
                                     + " WHERE g.gid=? ORDER BY p.title", bean( TariffGroupTariff.class ), id ) );
        }
        return group;
    }

    /**
     * Создаёт группу (код меньше 1) или меняет её и заменяет её планы; возвращает код.
     */
    public int update( TariffGroup g ) throws BGException {
        int id = g.getId();
        if( id < 1 ) {
            // The generated key of the insert becomes the id used for the plan rows below.
            id = update( "INSERT INTO tariff_group (title, pos, transfer_mode, days_forward, domain_id) VALUES (?, ?, ?, ?, ?)",
                         g.getTitle(), g.getPos(), g.getTransferMode(), g.getDaysForward(), g.getDomainId() );
        }
        else {
            update( "UPDATE tariff_group SET title=?, pos=?, transfer_mode=?, days_forward=?, domain_id=? WHERE id=?",
                    g.getTitle(), g.getPos(), g.getTransferMode(), g.getDaysForward(), g.getDomainId(), id );
        }
        // Plan links are replaced wholesale, so an empty plan list leaves the group with none.
        update( "DELETE FROM tariff_group_tariff WHERE gid=?", id );
        for( TariffGroupTariff plan : g.getPlanList() ) {
            update( "INSERT INTO tariff_group_tariff (gid, tpid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)", id, plan.getId(), plan.getDate1(),
                    plan.getDate2(), plan.getComment() );
        }
        return id;
    }

    public void delete( int id ) throws BGException {
        // Link rows are removed first, as they refer to the group by gid.
        update( "DELETE FROM tariff_group_tariff WHERE gid=?", id );
        update( "DELETE FROM tariff_group WHERE id=?", id );
    }

    /**
     * Соединение принадлежит вызывающему: закрывать нечего.
     */
    @Override
    public void close() {
    }
}
