package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Группы тарифов (tariff_group) с их тарифными планами (tariff_group_tariff). Соединение
 * закрывает его владелец.
 */
public class TariffGroupDao
    implements AutoCloseable {

    private final Connection con;

    public TariffGroupDao( Connection con ) {
        this.con = con;
    }

    public List<TariffGroup> list() throws SQLException {
        List<TariffGroup> result = ServerUtils.idTitleList( con, "SELECT id, title FROM tariff_group ORDER BY title, id" ).stream().map( item -> {
            TariffGroup group = new TariffGroup();
            group.setId( item.getId() );
            group.setTitle( item.getTitle() );
            return group;
        } ).toList();
        try( PreparedStatement ps = con.prepareStatement( "SELECT gt.group_id, gt.plan_id, p.title, gt.date1, gt.date2 FROM tariff_group_tariff gt"
                                                          + " JOIN tariff_plan p ON p.id=gt.plan_id ORDER BY p.title" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                TariffGroupTariff plan = new TariffGroupTariff();
                plan.setId( rs.getInt( 2 ) );
                plan.setTitle( rs.getString( 3 ) );
                plan.setDate1( rs.getDate( 4 ) );
                plan.setDate2( rs.getDate( 5 ) );
                int groupId = rs.getInt( 1 );
                result.stream().filter( group -> group.getId() == groupId ).forEach( group -> group.getPlanList().add( plan ) );
            }
        }
        return result;
    }

    @Override
    public void close() {
    }
}
