package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Договоры в таблице contract. Соединение принадлежит вызывающему: close() его не закрывает.
 */
public class ContractDao
    implements AutoCloseable {

    /** Таблицы значений параметров договора, по типам параметров. */
    static final String[] PARAMETER_TABLES = { "contract_parameter_type_1", "contract_parameter_type_2", "contract_parameter_type_3",
                                               "contract_parameter_type_4", "contract_parameter_type_5", "contract_parameter_type_6",
                                               "contract_parameter_type_7" };

    /** Прочие таблицы данных договора (по коду договора cid). */
    static final String[] CONTRACT_TABLES = { "contract_payment", "contract_charge", "contract_balance", "contract_status", "contract_module",
                                              "contract_note", "contract_logon_ok", "contract_logon_error", "contract_tariff_option",
                                              "contract_tariff_group", "contract_label_link", "contract_script", "contract_autopayment",
                                              "contract_autopayment_mode", "contract_service_account" };

    /** Данные договора вместе с зависимыми от них строками (тарифы, персональные тарифы, объекты) и его привязки к клиентам. */
    static final String[] LINKED_DELETES = {
        "DELETE t, v, c FROM contract_tariff t LEFT JOIN contract_tariff_var v ON v.contract_tariff_id=t.id"
            + " LEFT JOIN contract_tariff_counter c ON c.contract_tariff_id=t.id WHERE t.cid=?",
        "DELETE p, t, n FROM personal_tariff p LEFT JOIN tariff_tree t ON t.id=p.tree_id LEFT JOIN tariff_tree_node n ON n.tree_id=p.tree_id WHERE p.cid=?",
        "DELETE o, v, s, m FROM contract_object o LEFT JOIN contract_object_param_value v ON v.object_id=o.id"
            + " LEFT JOIN contract_object_status s ON s.object_id=o.id LEFT JOIN contract_object_module m ON m.object_id=o.id WHERE o.cid=?",
        "DELETE FROM customer_link WHERE contract_id=?" };

    private final Connection con;
    protected final int userId;

    public ContractDao( Connection con, int userId ) {
        this.con = con;
        this.userId = userId;
    }

    /**
     * Договор, либо null.
     */
    public Contract get( int contractId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, comment, date1, date2, person_type, domain_id FROM contract WHERE id=?" ) ) {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() ) {
                if( !rs.next() ) {
                    return null;
                }
                Contract contract = new Contract();
                contract.setId( rs.getInt( 1 ) );
                contract.setTitle( rs.getString( 2 ) );
                contract.setComment( rs.getString( 3 ) );
                contract.setDateFrom( rs.getDate( 4 ) );
                contract.setDateTo( rs.getDate( 5 ) );
                contract.setPersonType( rs.getInt( 6 ) );
                contract.setDomainId( rs.getInt( 7 ) );
                return contract;
            }
        }
    }

    /**
     * Код договора с номером title, либо 0.
     */
    public int getIdByTitle( String title ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE title=? ORDER BY id LIMIT 1" ) ) {
            ps.setString( 1, title );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    /**
     * Создаёт договор по шаблону (0 - по умолчанию, без шаблона): договор получает группы
     * шаблона.
     *
     * @param checkTitle отказать, если договор с таким номером уже есть
     */
    public Contract createFromPattern( ContractCreateData data, boolean checkTitle ) throws SQLException, BGMessageException {
        long groups = 0;
        if( data.getPatternId() > 0 ) {
            try( PreparedStatement ps = con.prepareStatement( "SELECT group_mask FROM contract_pattern WHERE id=?" ) ) {
                ps.setInt( 1, data.getPatternId() );
                try( ResultSet rs = ps.executeQuery() ) {
                    if( !rs.next() ) {
                        throw new BGMessageException( "Шаблон договора не найден: " + data.getPatternId() );
                    }
                    groups = rs.getLong( 1 );
                }
            }
        }
        if( checkTitle && getIdByTitle( data.getTitle() ) > 0 ) {
            throw new BGMessageException( "Договор с номером " + data.getTitle() + " уже есть" );
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract (title, date1, pswd, group_mask) VALUES (?, ?, ?, ?)",
                                                          Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, data.getTitle() );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( data.getDateFrom() ) );
            ps.setString( 3, data.getPassword() == null ? "" : data.getPassword() );
            ps.setLong( 4, groups );
            ps.executeUpdate();
            return get( ServerUtils.lastInsertId( ps ) );
        }
    }

    /**
     * Сохраняет номер, комментарий и период договора.
     */
    public void update( Contract contract ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET title=?, comment=?, date1=?, date2=? WHERE id=?" ) ) {
            ps.setString( 1, contract.getTitle() );
            ps.setString( 2, contract.getComment() == null ? "" : contract.getComment() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( contract.getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( contract.getDateTo() ) );
            ps.setInt( 5, contract.getId() );
            ps.executeUpdate();
        }
    }

    /**
     * Закрывает договор датой dateTo: заканчивает ею период договора и незакрытые периоды его
     * тарифов; status &gt; 0 - ставит этот статус со следующего дня от имени пользователя userId.
     */
    public void closeContract( int contractId, int status, int userId, Date dateTo ) throws SQLException {
        java.sql.Date date = TimeUtils.convertDateToSqlDate( dateTo );
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract SET date2=? WHERE id=?" ) ) {
            ps.setDate( 1, date );
            ps.setInt( 2, contractId );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "UPDATE contract_tariff SET date2=? WHERE cid=? AND (date2 IS NULL OR date2>?)" ) ) {
            ps.setDate( 1, date );
            ps.setInt( 2, contractId );
            ps.setDate( 3, date );
            ps.executeUpdate();
        }
        if( status > 0 ) {
            Calendar next = TimeUtils.convertDateToCalendar( dateTo );
            next.add( Calendar.DAY_OF_MONTH, 1 );
            new ContractStatusDao( con ).changeStatus( ContractStatus.builder()
                                                                    .setContractId( contractId )
                                                                    .setStatus( status )
                                                                    .setDateFrom( next.getTime() )
                                                                    .build(), userId, false );
        }
    }

    /**
     * Удаляет договор, значения его параметров и прочие его данные; копии договора в архиве остаются.
     */
    public void delete( int contractId ) throws SQLException {
        for( String table : PARAMETER_TABLES ) {
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE cid=?" ) ) {
                ps.setInt( 1, contractId );
                ps.executeUpdate();
            }
        }
        for( String table : CONTRACT_TABLES ) {
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE cid=?" ) ) {
                ps.setInt( 1, contractId );
                ps.executeUpdate();
            }
        }
        for( String query : LINKED_DELETES ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, contractId );
                ps.executeUpdate();
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract WHERE id=?" ) ) {
            ps.setInt( 1, contractId );
            ps.executeUpdate();
        }
    }

    @Override
    public void close() {
    }
}
