/*
 * Reads, creates, edits, closes and deletes contracts with plain JDBC, on one connection that
 * every helper DAO created here shares. createFromPattern inserts the contract row; for a real
 * pattern applyPattern then adds the status, modules, tariffs, labels, tariff group, script and
 * objects; a generated number is written if none was given; and finally the row is read back
 * through get. Nothing here commits or rolls back, so when a step fails, the statements already
 * run are left to the caller's transaction handling. The userId given to the constructor is
 * recorded as the author of pattern statuses, while closeContract takes its own.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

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
    /**
     * Recorded as the author of the status that applyPattern sets. The userId parameter of
     * closeContract shadows this field.
     */
    protected final int userId;

    public ContractDao( Connection con, int userId ) {
        this.con = con;
        this.userId = userId;
    }

    /**
     * Договор, либо null.
     */
    public Contract get( int contractId ) throws SQLException {
        // Dates are read with getDate, so a NULL date2 gives a contract with no end date.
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
        // Duplicate numbers are allowed in the table; ORDER BY id makes the lowest id win. A null
        // title matches no row, because SQL "=" is never true for NULL, so 0 comes back.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE title=? ORDER BY id LIMIT 1" ) ) {
            ps.setString( 1, title );
            try( ResultSet rs = ps.executeQuery() ) {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
    }

    /**
     * Создаёт договор по шаблону (0 - по умолчанию, без шаблона): договор получает группы, лицо,
     * лимит, домен и шаблон комментария шаблона, срок по времени жизни, с даты начала - статус,
     * модули, метки, группу тарифов (первую из групп шаблона), тарифы, скрипт поведения и объекты.
     * Договор без номера получает номер от генератора шаблона, если он есть.
     *
     * @param checkTitle отказать, если договор с таким номером уже есть
     */
    public Contract createFromPattern( ContractCreateData data, boolean checkTitle ) throws SQLException, BGException {
        // Without a pattern id the empty immutable Map.of() is used, so every pattern.get below
        // returns null. The null check catches only a pattern id that the pattern DAO could not
        // resolve.
        Map<String, String> pattern = data.getPatternId() > 0 ? new ContractPatternDao( con ).getValues( data.getPatternId() ) : Map.of();
        if( pattern == null ) {
            throw new BGMessageException( "Шаблон договора не найден: " + data.getPatternId() );
        }
        // Runs before any insert, so a duplicate number writes nothing.
        if( checkTitle && getIdByTitle( data.getTitle() ) > 0 ) {
            throw new BGMessageException( "Договор с номером " + data.getTitle() + " уже есть" );
        }
        Date date = data.getDateFrom();
        // The end date counts the start day itself: a start on the 1st with days_to_live 30 gives
        // date2 on the 30th.
        int days = Utils.parseInt( pattern.get( "days_to_live" ) );
        Calendar dateTo = TimeUtils.convertDateToCalendar( date );
        // The dateTo null check guards a missing start date; date2 is written only when days is
        // above 0 and stays NULL otherwise.
        if( days > 0 && dateTo != null ) {
            dateTo.add( Calendar.DAY_OF_MONTH, days - 1 );
        }
        int contractId;
        // A null number or password is stored as an empty string. The pattern keys map to columns
        // as follows: fc to person_type, pattern_id to comment_pattern_id, and closesumma to
        // closesumma with a default of zero.
        try( PreparedStatement ps = ServerUtils.prepare( con, "INSERT INTO contract (title, date1, date2, pswd, group_mask, person_type, closesumma, domain_id,"
                                                              + " comment_pattern_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                                         data.getTitle() == null ? "" : data.getTitle(), TimeUtils.convertDateToSqlDate( date ),
                                                         days > 0 ? TimeUtils.convertCalendarToSqlDate( dateTo ) : null,
                                                         data.getPassword() == null ? "" : data.getPassword(), Utils.parseLong( pattern.get( "group_mask" ) ),
                                                         Utils.parseInt( pattern.get( "fc" ) ), Utils.parseBigDecimal( pattern.get( "closesumma" ), BigDecimal.ZERO ),
                                                         Utils.parseInt( pattern.get( "domain_id" ) ), Utils.parseInt( pattern.get( "pattern_id" ) ) ) ) {
            ps.executeUpdate();
            // The generated id is needed by every later step, which links rows to the new
            // contract.
            contractId = ServerUtils.lastInsertId( ps );
        }
        // Pattern rows are added only for a real pattern id; the plain default contract gets only
        // its contract row.
        if( data.getPatternId() > 0 ) {
            applyPattern( contractId, pattern, date );
        }
        // The number is generated after the insert because the generator receives the new
        // contractId. Without a pattern, name_pattern_id comes from a null value.
        String title = Utils.isBlankString( data.getTitle() )
                       ? new BGGeneratorDao( con ).contractTitle( Utils.parseInt( pattern.get( "name_pattern_id" ) ), contractId, date ) : null;
        // A null title means either that a number was given or that the generator produced none;
        // in both cases the stored title is left as inserted.
        if( title != null ) {
            ServerUtils.update( con, "UPDATE contract SET title=? WHERE id=?", title, contractId );
        }
        // Reading the row back returns the generated number and the values as the database stored
        // them.
        return get( contractId );
    }

    /**
     * Строки договора из шаблона с даты date: статус, модули, тарифы, метки, группа тарифов,
     * скрипт поведения и объекты.
     */
    private void applyPattern( int contractId, Map<String, String> pattern, Date date ) throws SQLException, BGException {
        // The status starts on the contract start date and is recorded under this DAO's userId.
        new ContractStatusDao( con ).changeStatus( ContractStatus.builder().setContractId( contractId ).setStatus( Utils.parseInt( pattern.get( "status" ) ) )
                                                                .setDateFrom( date ).build(), userId, false );
        // ScriptUtils is closed right after the modules and tariffs are added; modules go in
        // before tariffs.
        try( ScriptUtils su = new ScriptUtils( Setup.getSetup(), con ) ) {
            for( int moduleId : Utils.toIntegerList( pattern.get( "modules" ) ) ) {
                su.addContractModule( contractId, moduleId );
            }
            for( int tariffId : Utils.toIntegerList( pattern.get( "tariffs" ) ) ) {
                // Each tariff starts on the contract start date and gets an empty comment.
                su.addContractTariff( contractId, tariffId, date, "" );
            }
        }
        for( int labelId : Utils.toIntegerList( pattern.get( "labels" ) ) ) {
            ServerUtils.update( con, "INSERT INTO contract_label_link (cid, label_id) VALUES (?, ?)", contractId, labelId );
        }
        // Only the first tariff group of the pattern is linked; any further groups in the list are
        // not used.
        List<Integer> groups = Utils.toIntegerList( pattern.get( "tariff_groups" ) );
        if( !groups.isEmpty() ) {
            ServerUtils.update( con, "INSERT INTO contract_tariff_group (cid, gid) VALUES (?, ?)", contractId, groups.get( 0 ) );
        }
        int scriptId = Utils.parseInt( pattern.get( "script_id" ) );
        // The script runs from the start date with no end, because the Period's second date is
        // null.
        if( scriptId > 0 ) {
            ContractScript script = new ContractScript();
            script.setContractId( contractId );
            script.setScriptId( scriptId );
            script.setPeriod( new Period( date, null ) );
            new ContractScriptDao( con ).update( script );
        }
        // Each entry has the form type:amount. For "5:2", two objects of type 5 are created, each
        // named after its type and starting on the contract date.
        ContractObjectDao objectDao = new ContractObjectDao( con );
        for( String item : Utils.toList( pattern.get( "objects" ) ) ) {
            String[] typeAndAmount = item.split( ":" );
            ObjectType type = objectDao.typeGet( Utils.parseInt( typeAndAmount[0] ) );
            // An unknown type stops creation with a message, after the status, modules, tariffs,
            // labels and script have already been written on the connection.
            if( type == null ) {
                throw new BGMessageException( "Тип объекта не найден: " + typeAndAmount[0] );
            }
            // An amount of 0 or less creates no objects of that type.
            for( int i = Utils.parseInt( typeAndAmount[1] ); i > 0; i-- ) {
                ContractObject object = new ContractObject();
                object.setTypeId( type.getId() );
                object.setTitle( type.getTitle() );
                object.setDateFrom( date );
                objectDao.objectUpdate( contractId, object );
            }
        }
    }

    /**
     * Сохраняет номер, комментарий и период договора.
     */
    public void update( Contract contract ) throws SQLException {
        // All four columns are overwritten, so fields left unset in the passed contract replace
        // the stored values. A null comment is stored as an empty string.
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
        // Tariffs with no end, or ending after dateTo, are cut back to dateTo; tariffs that
        // already ended earlier are left alone. Example: closing on 31 Jan cuts a tariff running
        // to 15 Feb back to 31 Jan.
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
            // Calendar rolls over month and year ends, so closing on 31 Jan gives a status from 1
            // Feb. The userId passed in here, not the field, is recorded as the author.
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
        // Parameter values go first, then the other tables keyed by cid, then the join deletes,
        // and the contract row itself goes last.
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
        // Each multi-table DELETE with LEFT JOIN also removes the dependent tariff variables,
        // counters, tree nodes and object rows of the contract. When a tariff or object has no
        // such rows, the main row is still deleted.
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

    /**
     * There is nothing to release, because every method closes its own statements and result sets;
     * the method exists so the DAO can be used in try-with-resources.
     */
    @Override
    public void close() {
    }
}
