/*
 * Reads and writes tariff options and their activation modes through one caller-supplied JDBC
 * connection. list reads options alone, and get adds the modes through modes. update writes the
 * option row and then brings the stored modes in line with the option's mode list: it deletes
 * modes the list no longer holds, updates those with a positive id and inserts the rest. delete
 * removes the modes before the option row. Id sets are kept as text columns, turned into strings
 * by Utils.toString and back into sets by Utils.toIntegerSet.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Тарифные опции (tariff_option) и их режимы активации (tariff_option_activate_mode).
 */
public class TariffOptionDao {

    /**
     * Twelve placeholders shared by the mode UPDATE and INSERT. update binds them as parameters 1
     * to 12 in this order, so a column added here needs a matching bind and shifts the trailing id
     * parameters.
     */
    private static final String MODE_COLUMNS = "title=?, date1=?, date2=?, period_mode=?, period_col=?, activate_period=?, deactivation_mode=?,"
                                               + " reactivation_mode=?, delete_mode=?, delete_charge_mode=?, charge_type_id=?, charge_summa=?";

    /**
     * Owned by the caller; this class never closes it.
     */
    private final Connection con;

    public TariffOptionDao( Connection con ) {
        this.con = con;
    }

    /**
     * Опции по названию, без режимов; id не null - только эта опция.
     */
    public List<TariffOption> list( Integer id ) throws SQLException {
        List<TariffOption> result = new ArrayList<>();
        // The same id is bound twice: null makes the first test true and returns every option,
        // while a value keeps only that id. Ordering by title then id gives a stable order for
        // equal titles.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_option WHERE ? IS NULL OR id=? ORDER BY title, id" ) ) {
            ps.setObject( 1, id );
            ps.setObject( 2, id );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    TariffOption option = new TariffOption();
                    option.setId( rs.getInt( "id" ) );
                    option.setTitle( rs.getString( "title" ) );
                    // The mode list is not loaded here, and enable keeps its default of true.
                    option.setTariffIdSet( Utils.toIntegerSet( rs.getString( "tariff_ids" ) ) );
                    option.setContractLabels( Utils.toIntegerSet( rs.getString( "contract_labels" ) ) );
                    option.setDepends( Utils.toIntegerSet( rs.getString( "depends" ) ) );
                    option.setIncompatible( Utils.toIntegerSet( rs.getString( "incompatible" ) ) );
                    option.setHideForWeb( rs.getBoolean( "hide_for_web" ) );
                    option.setHideForContractGroupsMode( rs.getInt( "hide_for_contract_groups_mode" ) );
                    option.setHideForContractLabels( Utils.toIntegerSet( rs.getString( "hide_for_contract_labels" ) ) );
                    option.setComment( rs.getString( "comment" ) );
                    option.setDescription( rs.getString( "description" ) );
                    option.setConfig( rs.getString( "config" ) );
                    result.add( option );
                }
            }
        }
        return result;
    }

    /**
     * Опция с режимами; null - её нет.
     */
    public TariffOption get( int id ) throws SQLException {
        // Reuses list for the option row, so both paths fill fields the same way; modes are added
        // only here.
        List<TariffOption> list = list( id );
        if( list.isEmpty() ) {
            return null;
        }
        list.get( 0 ).setActivateModeList( modes( id ) );
        return list.get( 0 );
    }

    /**
     * Режимы опции по началу периода, с названиями типов расхода.
     */
    public List<TariffOptionActivateMode> modes( int optionId ) throws SQLException {
        List<TariffOptionActivateMode> result = new ArrayList<>();
        // The LEFT JOIN keeps modes whose charge type id matches no charge_type row, with a null
        // charge type title.
        try( PreparedStatement ps = con.prepareStatement( "SELECT m.*, t.title AS charge_type_title FROM tariff_option_activate_mode AS m"
                                                          + " LEFT JOIN charge_type AS t ON t.id=m.charge_type_id WHERE m.option_id=? ORDER BY m.date1, m.id" ) ) {
            ps.setInt( 1, optionId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    TariffOptionActivateMode mode = new TariffOptionActivateMode();
                    mode.setId( rs.getInt( "id" ) );
                    mode.setTitle( rs.getString( "title" ) );
                    mode.setDateFrom( rs.getDate( "date1" ) );
                    mode.setDateTo( rs.getDate( "date2" ) );
                    mode.setPeriodMode( rs.getInt( "period_mode" ) );
                    mode.setPeriodCol( rs.getInt( "period_col" ) );
                    mode.setActivatePeriod( rs.getString( "activate_period" ) );
                    mode.setDeactivationMode( rs.getInt( "deactivation_mode" ) );
                    mode.setReactivationMode( rs.getInt( "reactivation_mode" ) );
                    mode.setDeleteMode( rs.getInt( "delete_mode" ) );
                    mode.setDeleteChargeMode( rs.getInt( "delete_charge_mode" ) );
                    mode.setChargeTypeId( rs.getInt( "charge_type_id" ) );
                    mode.setChargeTypeTitle( rs.getString( "charge_type_title" ) );
                    mode.setChargeSumma( rs.getBigDecimal( "charge_summa" ) );
                    result.add( mode );
                }
            }
        }
        return result;
    }

    /**
     * Добавляет опцию (код &lt;= 0) или изменяет её; режимы, которых нет в списке опции,
     * удаляются, режимы с кодом &lt;= 0 добавляются.
     */
    public void update( TariffOption option ) throws SQLException {
        // id <= 0 picks the INSERT, which has eleven parameters; the UPDATE adds the id as
        // parameter 12.
        String query = option.getId() <= 0
            ? "INSERT INTO tariff_option SET title=?, tariff_ids=?, contract_labels=?, depends=?, incompatible=?, hide_for_web=?,"
              + " hide_for_contract_groups_mode=?, hide_for_contract_labels=?, comment=?, description=?, config=?"
            : "UPDATE tariff_option SET title=?, tariff_ids=?, contract_labels=?, depends=?, incompatible=?, hide_for_web=?,"
              + " hide_for_contract_groups_mode=?, hide_for_contract_labels=?, comment=?, description=?, config=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, option.getTitle() );
            ps.setString( 2, Utils.toString( option.getTariffIdSet() ) );
            ps.setString( 3, Utils.toString( option.getContractLabels() ) );
            ps.setString( 4, Utils.toString( option.getDepends() ) );
            ps.setString( 5, Utils.toString( option.getIncompatible() ) );
            ps.setBoolean( 6, option.isHideForWeb() );
            ps.setInt( 7, option.getHideForContractGroupsMode() );
            ps.setString( 8, Utils.toString( option.getHideForContractLabels() ) );
            ps.setString( 9, Utils.maskBlank( option.getComment(), "" ) );
            ps.setString( 10, Utils.maskBlank( option.getDescription(), "" ) );
            ps.setString( 11, Utils.maskBlank( option.getConfig(), "" ) );
            if( option.getId() > 0 ) {
                ps.setInt( 12, option.getId() );
                ps.executeUpdate();
            }
            else {
                ps.executeUpdate();
                // The new id is written back into the option, so the mode rows below attach to it
                // and the caller can read it.
                option.setId( ServerUtils.lastInsertId( ps ) );
            }
        }

        // Ids of modes that already exist; new modes (id <= 0) are left out because they have no
        // row yet.
        List<Integer> kept = new ArrayList<>();
        for( TariffOptionActivateMode mode : option.getActivateModeList() ) {
            if( mode.getId() > 0 ) {
                kept.add( mode.getId() );
            }
        }
        // Runs before any insert, so newly added modes, which are absent from kept, cannot be
        // deleted. For example, stored modes 3, 4 and 5 with a list of mode 4 and a new mode 0
        // delete 3 and 5, update 4 and insert the new one.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM tariff_option_activate_mode WHERE option_id=? AND NOT FIND_IN_SET(id, ?)" ) ) {
            ps.setInt( 1, option.getId() );
            ps.setString( 2, Utils.toString( kept ) );
            ps.executeUpdate();
        }
        for( TariffOptionActivateMode mode : option.getActivateModeList() ) {
            // The UPDATE also matches option_id, so a mode id that belongs to another option
            // changes no row.
            try( PreparedStatement ps = con.prepareStatement( mode.getId() > 0 ? "UPDATE tariff_option_activate_mode SET " + MODE_COLUMNS + " WHERE id=? AND option_id=?"
                                                                               : "INSERT INTO tariff_option_activate_mode SET " + MODE_COLUMNS + ", option_id=?" ) ) {
                ps.setString( 1, Utils.maskBlank( mode.getTitle(), "" ) );
                // Only the date part of the mode period is stored.
                ps.setDate( 2, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
                ps.setDate( 3, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
                ps.setInt( 4, mode.getPeriodMode() );
                ps.setInt( 5, mode.getPeriodCol() );
                ps.setString( 6, mode.getActivatePeriod() );
                ps.setInt( 7, mode.getDeactivationMode() );
                ps.setInt( 8, mode.getReactivationMode() );
                ps.setInt( 9, mode.getDeleteMode() );
                ps.setInt( 10, mode.getDeleteChargeMode() );
                ps.setInt( 11, mode.getChargeTypeId() );
                ps.setBigDecimal( 12, mode.getChargeSumma() );
                if( mode.getId() > 0 ) {
                    ps.setInt( 13, mode.getId() );
                    ps.setInt( 14, option.getId() );
                }
                else {
                    // The INSERT puts option_id last, as parameter 13.
                    ps.setInt( 13, option.getId() );
                }
                // Generated ids of inserted modes are not read back, so those mode objects keep
                // their id <= 0 after saving.
                ps.executeUpdate();
            }
        }
    }

    /**
     * Deletes the modes first, then the option row. Activations in contract_tariff_option are left
     * as they are, and ContractTariffOptionDao.list then shows them with a null title.
     */
    public void delete( int id ) throws SQLException {
        for( String query : new String[] { "DELETE FROM tariff_option_activate_mode WHERE option_id=?", "DELETE FROM tariff_option WHERE id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, id );
                ps.executeUpdate();
            }
        }
    }
}
