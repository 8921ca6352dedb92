/*
 * Runs contract maintenance for server scripts on one JDBC connection given at construction: group
 * bits in contract.group_mask, tariffs, modules, parameters, notes, balance rows and bulk
 * deletion. The private helpers prepare, findId, insert and update bind positional values and run
 * the SQL, and the methods declaring BGException pass their work through call, which wraps other
 * exceptions. The caller owns the connection; close releases only the ContractDao built on it.
 * Multi-threaded deletion opens its own connections from the setup instead of sharing con.
 */
package ru.seltevo.bgbilling.server.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Функции для серверных скриптов: группы, тарифы, модули, параметры, примечания и баланс
 * договоров, удаление договоров групп. Работают через переданное соединение; группа договора -
 * бит N маски contract.group_mask.
 */
public class ScriptUtils
    implements AutoCloseable {

    private final DefaultServerSetup setup;
    private final Connection con;
    private final ContractDao contractDao;

    public ScriptUtils( DefaultServerSetup setup, Connection con ) {
        this.setup = setup;
        this.con = con;
        // The DAO shares con with every other method here.
        this.contractDao = new ContractDao( con, 0 );
    }

    @Override
    public void close() {
        // Only the DAO is closed; con stays open and remains the caller's to close.
        contractDao.close();
    }

    public void addContractGroup( int contractId, int group ) throws BGException {
        // Sets bit group: group 3 ORs in 8 and leaves other bits as they are, so repeating the
        // call changes nothing.
        call( () -> update( "UPDATE contract SET group_mask=group_mask | ? WHERE id=?", 1L << group, contractId ) );
    }

    public void deleteContractGroup( int contractId, int group ) throws BGException {
        // Clears bit group by AND with the inverted bit: for group 3 every bit but the one worth 8
        // survives; a contract outside the group is unchanged.
        call( () -> update( "UPDATE contract SET group_mask=group_mask & ? WHERE id=?", ~(1L << group), contractId ) );
    }

    /**
     * Договоры, входящие хотя бы в одну группу маски.
     */
    public List<Contract> getGroupContracts( long groupMask ) throws BGException {
        return call( () -> {
            List<Contract> result = new ArrayList<>();
            // Ids arrive in ascending order and each contract is loaded by its own DAO call, so
            // the list keeps that order.
            for( int id : groupContractIds( groupMask, null ) ) {
                result.add( contractDao.get( id ) );
            }
            return result;
        } );
    }

    /**
     * Удаляет договоры групп маски, кроме договоров с кодами из exceptIds ("1,2,3").
     *
     * @return сколько договоров удалено
     */
    public int removeContracts( long groups, String exceptIds ) throws SQLException {
        // All ids are read before the first deletion, so deleting does not run against an open
        // result set.
        List<Integer> ids = groupContractIds( groups, exceptIds );
        for( int id : ids ) {
            contractDao.delete( id );
        }
        // The count is of selected ids; a failing delete throws out of the loop and leaves the
        // later ids undeleted.
        return ids.size();
    }

    /**
     * То же для одной группы в threadCount потоках, у каждого своё соединение с БД.
     */
    public void removeContractsMultiThread( int group, String exceptIds, int threadCount ) throws SQLException, BGException {
        // The mask holds the single bit of group.
        List<Integer> ids = groupContractIds( 1L << group, exceptIds );
        // A zero or negative threadCount runs as one thread.
        int count = Math.max( threadCount, 1 );
        ExecutorService executor = Executors.newFixedThreadPool( count );
        List<Future<?>> futures = new ArrayList<>();
        for( int i = 0; i < count; i++ ) {
            // Task i takes list positions i, i+count, i+2*count and so on: with 3 threads and 7
            // ids, task 0 deletes positions 0, 3, 6, task 1 positions 1, 4 and task 2 positions 2,
            // 5, so each id goes to exactly one task.
            int first = i;
            futures.add( executor.submit( () -> {
                // Each task opens and closes its own connection from setup; con is not touched by
                // the pool threads.
                try( Connection threadCon = setup.getDBConnection() ) {
                    ContractDao dao = new ContractDao( threadCon, 0 );
                    for( int j = first; j < ids.size(); j += count ) {
                        dao.delete( ids.get( j ) );
                    }
                }
                // Returning a value makes the lambda a Callable, so the checked SQLException may
                // leave it and is stored in the Future.
                return null;
            } ) );
        }
        // Accepts no new tasks; those already submitted still run and the pool threads end after
        // them.
        executor.shutdown();
        try {
            for( Future<?> future : futures ) {
                // Waits for the tasks in submission order; the first failure found ends the
                // waiting, while the remaining tasks keep running.
                future.get();
            }
        }
        catch( InterruptedException | ExecutionException e ) {
            // The task's own exception, such as an SQLException, is wrapped rather than the
            // ExecutionException around it; an exception without a cause is wrapped itself.
            throw new BGException( e.getCause() != null ? e.getCause() : e );
        }
    }

    /**
     * Тарифные планы: название - код.
     */
    public Map<String, Integer> getBillingTariffMap() throws SQLException {
        Map<String, Integer> result = new HashMap<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM tariff_plan" ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                // Keyed by title, so of plans sharing a title only the one read last is kept.
                result.put( rs.getString( 2 ), rs.getInt( 1 ) );
            }
        }
        return result;
    }

    public int addNewTariff( String title ) throws SQLException {
        // Returns the generated id, or 0 when the driver reports none.
        return insert( "INSERT INTO tariff_plan (title) VALUES (?)", title );
    }

    /**
     * Тариф договору с даты date1 бессрочно.
     */
    public void addContractTariff( int contractId, int tariffId, Date date1, String comment ) throws SQLException {
        // No end date is written; a null comment is stored as an empty string.
        insert( "INSERT INTO contract_tariff (cid, tariff_plan_id, date1, comment) VALUES (?, ?, ?, ?)", contractId, tariffId,
                TimeUtils.convertDateToSqlDate( date1 ), comment == null ? "" : comment );
    }

    public void addContractModule( int contractId, int moduleId ) throws BGException {
        // INSERT IGNORE turns a repeated pair that hits a unique key into a no-op instead of an
        // error.
        call( () -> update( "INSERT IGNORE INTO contract_module (cid, mid) VALUES (?, ?)", contractId, moduleId ) );
    }

    /**
     * Значение текстового параметра; comment - комментарий изменения, истории изменений
     * параметров нет, и он не сохраняется.
     */
    public void addContractParameter( int contractId, int parameterId, String value, String comment ) throws SQLException {
        // On a duplicate key the value is replaced, so a second call overwrites the first; comment
        // is never written.
        update( "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE val=VALUES(val)", contractId,
                parameterId, value );
    }

    /**
     * Параметр-адрес на дом houseId и квартиру flat. Улица streetId &lt;= 0 ищется по названию
     * streetUserValue в городе cityId и заводится, если её нет; так же дом houseId &lt;= 0 - по
     * записи houseUserValue ("12", "12/1", "7а") на улице. Страна countryId в адресе не хранится.
     */
    public void addContractAddressParameter( int contractId, int parameterId, int countryId, int cityId, int streetId, int houseId,
                                             String flat, String streetUserValue, String houseUserValue )
        throws SQLException, BGMessageException {
        // A positive streetId is used as given; otherwise the trimmed name is looked up in the
        // city, and findId's 0 for no match leads to creating the street.
        if( streetId <= 0 && Utils.notBlankString( streetUserValue ) ) {
            streetId = findId( "SELECT id FROM address_street WHERE cityid=? AND title=?", cityId, streetUserValue.trim() );
            if( streetId <= 0 ) {
                streetId = insert( "INSERT INTO address_street (title, cityid) VALUES (?, ?)", streetUserValue.trim(), cityId );
            }
        }
        if( houseId <= 0 && Utils.notBlankString( houseUserValue ) ) {
            // Element 0 is the house number as an Integer and element 1 the fraction string, as
            // the casts below require.
            Object[] houseAndFrac = House.getHouseAndFrac( houseUserValue );
            // Searches on the streetId resolved above, which may be a street created a moment ago.
            houseId = findId( "SELECT id FROM address_house WHERE streetid=? AND house=? AND frac=?", streetId, houseAndFrac[0], houseAndFrac[1] );
            if( houseId <= 0 ) {
                House house = new House();
                house.setStreetId( streetId );
                house.setHouse( (Integer)houseAndFrac[0] );
                house.setFrac( (String)houseAndFrac[1] );
                houseId = new AddressDao( con ).houseUpdate( house );
            }
        }
        // Reached with any houseId, including 0 or a negative one when neither houseId nor
        // houseUserValue was given; a null address then stops with a user message.
        String address = new AddressDao( con ).houseAddress( houseId );
        if( address == null ) {
            throw new BGMessageException( "Дом не найден: " + houseId );
        }
        EntityAttrAddress value = new EntityAttrAddress( contractId, parameterId );
        value.setHouseId( houseId );
        value.setFlat( flat == null ? "" : flat.trim() );
        // The stored text is the address plus ", кв. " and the flat only when the trimmed flat is
        // non-empty: flat " 5 " gives address + ", кв. 5".
        new ContractParameterDao( con ).updateAddress( contractId, value, address + (value.getFlat().isEmpty() ? "" : ", кв. " + value.getFlat()) );
    }

    /**
     * Значение параметра договора строкой, либо null, если его нет.
     */
    public String getContractParameter( int contractId, int parameterId ) throws SQLException, BGMessageException {
        ContractParameterDao dao = new ContractParameterDao( con );
        // The parameter's type is read first and passed on to get.
        EntityAttr value = dao.get( contractId, parameterId, dao.getType( parameterId ) );
        return value == null ? null : value.getTitle();
    }

    /**
     * Текст примечания договора с заголовком title; примечания с таким заголовком нет - добавляет его.
     */
    public void updateNote( int contractId, String title, String text ) throws SQLException {
        // Matches by contract and exact title; if several notes match, only the one in the first
        // returned row is updated.
        int id = findId( "SELECT id FROM contract_note WHERE cid=? AND title=?", contractId, title );
        if( id > 0 ) {
            update( "UPDATE contract_note SET text=? WHERE id=?", text, id );
        }
        else {
            insert( "INSERT INTO contract_note (cid, title, text) VALUES (?, ?, ?)", contractId, title, text );
        }
    }

    /**
     * Пересчитывает баланс договора за месяц даты date: входящий остаток (платежи минус
     * начисления до начала месяца), платежи и начисления месяца.
     */
    public void setBalance( int contractId, Date date ) throws BGException {
        call( () -> {
            // For a date on the 15th of a 31-day month: monthStart is the 1st at 00:00, before the
            // last day of the previous month, monthEnd the 31st at 00:00.
            Date monthStart = TimeUtils.getStartMonth( date );
            Calendar before = TimeUtils.convertDateToCalendar( monthStart );
            before.add( Calendar.DAY_OF_MONTH, -1 );
            PaymentDao payments = new PaymentDao( con );
            ChargeDao charges = new ChargeDao( con );
            // Incoming balance is payments up to before minus charges up to before; the null start
            // passes no lower bound.
            BigDecimal incoming = payments.getSum( contractId, null, before.getTime() ).subtract( charges.getSum( contractId, null, before.getTime() ) );
            Date monthEnd = TimeUtils.getEndMonth( date );
            Calendar month = TimeUtils.convertDateToCalendar( monthStart );
            // Calendar.MONTH counts from 0, so 1 is added; on a duplicate key all three sums are
            // replaced, so rerunning a month overwrites it.
            return update( "INSERT INTO contract_balance (cid, year, month, incoming, payment, charge) VALUES (?, ?, ?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE incoming=VALUES(incoming), payment=VALUES(payment), charge=VALUES(charge)", contractId,
                    month.get( Calendar.YEAR ), month.get( Calendar.MONTH ) + 1, incoming, payments.getSum( contractId, monthStart, monthEnd ),
                    charges.getSum( contractId, monthStart, monthEnd ) );
        } );
    }

    /**
     * Баланс договора на день time включительно: все платежи минус все начисления.
     */
    public BigDecimal getBalance( Date time, int contractId ) throws BGException {
        return call( () -> new PaymentDao( con ).getSum( contractId, null, time ).subtract( new ChargeDao( con ).getSum( contractId, null, time ) ) );
    }

    /**
     * Коды договоров групп маски по порядку, кроме exceptIds.
     */
    private List<Integer> groupContractIds( long groupMask, String exceptIds ) throws SQLException {
        // Ids listed in exceptIds are skipped while the rows are read.
        Set<Integer> except = Utils.toIntegerSet( exceptIds );
        List<Integer> result = new ArrayList<>();
        // A contract matches when it shares any bit with the mask: mask 6 (groups 1 and 2) selects
        // contracts in either group.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM contract WHERE group_mask & ? <> 0 ORDER BY id" ) ) {
            ps.setLong( 1, groupMask );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    if( !except.contains( rs.getInt( 1 ) ) ) {
                        result.add( rs.getInt( 1 ) );
                    }
                }
            }
        }
        return result;
    }

    private int findId( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = prepare( query, values ); ResultSet rs = ps.executeQuery() ) {
            // First column of the first row, or 0 when nothing matched; callers treat values of 0
            // or below as not found.
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    private int insert( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = prepare( query, values ) ) {
            ps.executeUpdate();
            // Works because prepare always requests generated keys.
            return ServerUtils.lastInsertId( ps );
        }
    }

    /**
     * Returns Void so it can be the body of call, whose supplier must return a value.
     */
    private Void update( String query, Object... values ) throws SQLException {
        try( PreparedStatement ps = prepare( query, values ) ) {
            ps.executeUpdate();
        }
        return null;
    }

    private PreparedStatement prepare( String query, Object... values ) throws SQLException {
        PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
        for( int i = 0; i < values.length; i++ ) {
            // JDBC parameters count from 1; setObject lets each value's Java type choose the SQL
            // type.
            ps.setObject( i + 1, values[i] );
        }
        return ps;
    }

    /**
     * Выполняет call; ошибки БД приходят как BGException.
     */
    private static <T> T call( ThrowingSupplier<T> call ) throws BGException {
        try {
            return call.get();
        }
        catch( BGException e ) {
            // A BGException passes through as it is instead of being wrapped again.
            throw e;
        }
        catch( Exception e ) {
            // Any other exception, SQLException and runtime ones alike, becomes a BGException with
            // it as the cause.
            throw new BGException( e );
        }
    }
}
