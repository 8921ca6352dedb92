/*
 * Reads and writes activations of tariff options on contracts through one JDBC connection supplied
 * by the caller. list is the single query for activations: get and activeOptionIds call it with
 * their own conditions. tariffPlanIds reads a contract's tariff plans for a date from
 * contract_tariff. insert, setEnd and delete each change one row, and delete returns the charge id
 * linked to the removed row.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Опции договоров (contract_tariff_option).
 */
public class ContractTariffOptionDao {

    /**
     * Never opened or closed here; the caller owns it and any transaction around these calls.
     */
    private final Connection con;

    public ContractTariffOptionDao( Connection con ) {
        this.con = con;
    }

    /**
     * Опции договора по условию where на строку o с параметрами params, новые первыми.
     */
    public List<ContractTariffOption> list( int contractId, String where, Object... params ) throws SQLException {
        List<ContractTariffOption> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT o.*, t.title FROM contract_tariff_option AS o LEFT JOIN tariff_option AS t ON t.id=o.option_id"
                                                          + " WHERE o.cid=? AND " + where + " ORDER BY o.time1 DESC, o.id DESC" ) ) {
            ps.setInt( 1, contractId );
            // Parameter 1 is the contract id, so the i-th extra value binds at i + 2. For example,
            // list(5, "o.id=?", 7) binds cid 5 and o.id 7.
            for( int i = 0; i < params.length; i++ ) {
                // A Date becomes a Timestamp, so its time of day takes part in the comparison.
                ps.setObject( i + 2, params[i] instanceof Date date ? timestamp( date ) : params[i] );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    ContractTariffOption option = new ContractTariffOption();
                    option.setId( rs.getInt( "id" ) );
                    option.setOptionId( rs.getInt( "option_id" ) );
                    option.setModeId( rs.getInt( "mode_id" ) );
                    // Comes from the LEFT JOIN, so it is null when the option row no longer
                    // exists.
                    option.setOptionTitle( rs.getString( "title" ) );
                    option.setOptionComment( rs.getString( "comment" ) );
                    option.setTimeFrom( rs.getTimestamp( "time1" ) );
                    option.setTimeTo( rs.getTimestamp( "time2" ) );
                    option.setDeactivatedTime( rs.getTimestamp( "deactivated_time" ) );
                    option.setSumma( rs.getBigDecimal( "summa" ) );
                    result.add( option );
                }
            }
        }
        return result;
    }

    /**
     * Опция договора с кодом id; null - у договора её нет.
     */
    public ContractTariffOption get( int contractId, int id ) throws SQLException {
        // The contract id stays in the condition, so an activation id of another contract gives
        // null.
        return list( contractId, "o.id=?", id ).stream().findFirst().orElse( null );
    }

    /**
     * Коды опций, действующих у договора в момент time.
     */
    public Set<Integer> activeOptionIds( int contractId, Date time ) throws SQLException {
        Set<Integer> result = new HashSet<>();
        // Both bounds are inclusive, and a null time2 means no end. A row from 10:00 to 12:00
        // counts for time 12:00 but not for 12:01. The set collapses several activations of one
        // option into one id.
        for( ContractTariffOption option : list( contractId, "o.time1<=? AND (o.time2 IS NULL OR o.time2>=?)", time, time ) ) {
            result.add( option.getOptionId() );
        }
        return result;
    }

    /**
     * Коды тарифных планов договора на день time.
     */
    public Set<Integer> tariffPlanIds( int contractId, Date time ) throws SQLException {
        Set<Integer> result = new HashSet<>();
        // DATE() drops the time of day, so a plan ending on the given day still counts at any hour
        // of it; a null bound is open.
        try( PreparedStatement ps = con.prepareStatement( "SELECT tariff_plan_id FROM contract_tariff WHERE cid=? AND (date1 IS NULL OR date1<=DATE(?))"
                                                          + " AND (date2 IS NULL OR date2>=DATE(?))" ) ) {
            ps.setInt( 1, contractId );
            ps.setTimestamp( 2, timestamp( time ) );
            ps.setTimestamp( 3, timestamp( time ) );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( rs.getInt( 1 ) );
                }
            }
        }
        return result;
    }

    /**
     * Returns the generated id of the new row. deactivated_time is not in the column list, and
     * null times are stored as NULL.
     */
    public int insert( int contractId, ContractTariffOption option, int chargeId, int userId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_tariff_option (cid, option_id, mode_id, time1, time2, summa, charge_id, user_id, comment)"
                                                          + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS ) ) {
            ps.setInt( 1, contractId );
            ps.setInt( 2, option.getOptionId() );
            ps.setInt( 3, option.getModeId() );
            ps.setTimestamp( 4, timestamp( option.getTimeFrom() ) );
            ps.setTimestamp( 5, timestamp( option.getTimeTo() ) );
            ps.setBigDecimal( 6, option.getSumma() );
            ps.setInt( 7, chargeId );
            ps.setInt( 8, userId );
            ps.setString( 9, option.getOptionComment() == null ? "" : option.getOptionComment() );
            ps.executeUpdate();
            return ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Задаёт окончание опции и время деактивации (null - снимает деактивацию).
     */
    public void setEnd( int id, Date timeTo, Date deactivatedTime ) throws SQLException {
        // Selects the row by id alone, without the contract, so the caller must already know the
        // row belongs to its contract, as get checks.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_tariff_option SET time2=?, deactivated_time=? WHERE id=?" ) ) {
            ps.setTimestamp( 1, timestamp( timeTo ) );
            ps.setTimestamp( 2, timestamp( deactivatedTime ) );
            ps.setInt( 3, id );
            ps.executeUpdate();
        }
    }

    /**
     * Удаляет опцию договора; код её расхода (0 - нет).
     */
    public int delete( int id ) throws SQLException {
        // charge_id is read before the DELETE because the row is gone afterwards. It stays 0 when
        // the row does not exist, and getInt also gives 0 for a NULL charge_id.
        int chargeId = 0;
        try( PreparedStatement ps = con.prepareStatement( "SELECT charge_id FROM contract_tariff_option WHERE id=?" ) ) {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() ) {
                if( rs.next() ) {
                    chargeId = rs.getInt( 1 );
                }
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_tariff_option WHERE id=?" ) ) {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        return chargeId;
    }

    /**
     * Keeps null as null, so setTimestamp writes SQL NULL, for instance for an open-ended time2.
     */
    private static Timestamp timestamp( Date date ) {
        return date == null ? null : new Timestamp( date.getTime() );
    }
}
