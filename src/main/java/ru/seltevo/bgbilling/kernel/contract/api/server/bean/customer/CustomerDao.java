/*
 * Keeps customer records, their links to contracts over time, their personal accounts and a change
 * log. Customer fields live in one JSON document per customer. Each editing method loads it
 * through getCustomerDataJson, changes it in memory with put or the employee helpers, and writes
 * it back with save, which also logs the field key and value to customer_log. Link queries share
 * the CURRENT condition, whose two placeholders setCurrent fills with one moment. customers builds
 * Customer objects with a display title and current contract count, and can also return the parsed
 * documents that searchCustomer and searchByKey filter in memory.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.PeriodWithTime;
import ru.seltevo.common.model.SearchResult;

/**
 * Клиенты договоров: таблица customer (тип - 0 физ. лицо, 1 юр. лицо; данные - JSON-документ
 * {"customer":{...}}), привязки договоров customer_link, лицевые счета customer_account и история
 * изменений данных customer_log. Договор привязан к клиенту в момент t, если date1 &lt;= t и date2
 * пусто или позже t.
 */
public class CustomerDao {

    /**
     * Two placeholders for one moment t: a link counts when it began at or before t and is open or
     * ends after t, so a link ending exactly at t no longer counts. setCurrent binds both.
     */
    private static final String CURRENT = " AND l.date1<=? AND (l.date2 IS NULL OR l.date2>?)";
    /**
     * The count subquery takes the first two placeholders, so any WHERE parameters start at index
     * 3.
     */
    private static final String CUSTOMER_SELECT = "SELECT c.id, c.type, c.data, (SELECT COUNT(*) FROM customer_link l"
                                                  + " JOIN contract ct ON ct.id=l.contract_id WHERE l.customer_id=c.id" + CURRENT
                                                  + ") FROM customer c";

    private final Connection con;

    public CustomerDao( Connection con ) {
        this.con = con;
    }

    public List<CustomerEmployee> customerEmployeeList( int customerId ) throws Exception {
        List<CustomerEmployee> result = new ArrayList<>();
        // Missing employee fields read as empty strings through optString.
        for( Object item : employees( getCustomerDataJson( customerId ) ) ) {
            JSONObject json = (JSONObject)item;
            CustomerEmployee employee = new CustomerEmployee();
            employee.setUuid( json.optString( "uuid" ) );
            employee.setName( json.optString( "name" ) );
            employee.setPosition( json.optString( "position" ) );
            employee.setPhone( json.optString( "phone" ) );
            employee.setEmail( json.optString( "email" ) );
            result.add( employee );
        }
        return result;
    }

    /**
     * Новый сотрудник (пустой uuid) получает uuid и добавляется в конец списка.
     */
    public String customerEmployeeUpdate( int customerId, CustomerEmployee employee, int userId ) throws Exception {
        JSONObject data = getCustomerDataJson( customerId );
        JSONArray employees = employees( data );
        // A null or empty uuid means a new employee; the uuid is set on the passed object too, so
        // the caller sees it.
        if( employee.getUuid() == null || employee.getUuid().isEmpty() ) {
            employee.setUuid( UUID.randomUUID().toString() );
        }
        JSONObject json = new JSONObject().put( "uuid", employee.getUuid() ).put( "name", employee.getName() )
            .put( "position", employee.getPosition() ).put( "phone", employee.getPhone() ).put( "email", employee.getEmail() );
        int index = indexOf( employees, employee.getUuid() );
        // Replaces the employee with the same uuid in place, or appends when none matches, since
        // putting at index length() adds at the end.
        employees.put( index < 0 ? employees.length() : index, json );
        // Logged under the employee key with the employee's JSON as the value; returns the whole
        // saved document.
        return save( customerId, data, "/customer/employee", json.toString(), userId );
    }

    public String customerEmployeeDelete( int customerId, String uuid, int userId ) throws Exception {
        JSONObject data = getCustomerDataJson( customerId );
        // An unknown uuid leaves the list unchanged, yet the document is still saved and an empty
        // value is logged.
        int index = indexOf( employees( data ), uuid );
        if( index >= 0 ) {
            employees( data ).remove( index );
        }
        return save( customerId, data, "/customer/employee", "", userId );
    }

    private static JSONArray employees( JSONObject data ) {
        JSONObject customer = data.getJSONObject( "customer" );
        // Creates an empty employee array when absent, so the returned array is the one inside
        // data and changes to it are saved along with data.
        if( customer.optJSONArray( "employee" ) == null ) {
            customer.put( "employee", new JSONArray() );
        }
        return customer.getJSONArray( "employee" );
    }

    /**
     * Returns the first index whose uuid equals the given one, or -1 if none; entries without a
     * uuid compare as empty strings.
     */
    private static int indexOf( JSONArray employees, String uuid ) {
        for( int i = 0; i < employees.length(); i++ ) {
            if( employees.getJSONObject( i ).optString( "uuid" ).equals( uuid ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Клиент, которому принадлежит лицевой счёт, либо null.
     */
    public Customer customerByCustomerAccount( long account ) throws SQLException {
        // When no account row matches, the subquery gives NULL, c.id=NULL matches nothing, and the
        // result is null.
        List<Customer> list = customers( " WHERE c.id=(SELECT customer_id FROM customer_account WHERE account=?)", null, account );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Заполняет страницу результата клиентами типа type (null - всех), у которых значение каждого
     * поля фильтра (ключ - указатель JSON) содержит значение фильтра без учёта регистра.
     */
    public void searchCustomer( SearchResult<Customer> result, Customer.CustomerType type, List<KeyValue> filters ) throws SQLException {
        List<JSONObject> data = new ArrayList<>();
        // All customers of the type are loaded and filtered in memory; data receives each
        // customer's document at the same index as in customers.
        List<Customer> customers = type == null ? customers( "", data ) : customers( " WHERE c.type=?", data, type.ordinal() );
        List<Customer> found = new ArrayList<>();
        for( int i = 0; i < customers.size(); i++ ) {
            JSONObject json = data.get( i );
            // A null filter list keeps everyone; otherwise every filter must match, so a field
            // holding "ABC12" matches filter value "abc".
            if( filters == null || filters.stream().allMatch( f -> value( json, f.getKey() ).toLowerCase()
                .contains( String.valueOf( f.getValue() ).toLowerCase() ) ) ) {
                found.add( customers.get( i ) );
            }
        }
        Page page = result.getPage();
        page.setRecordCount( found.size() );
        // Page indexes below 1 count as 1, and a size of 0 or less returns everything. With 45
        // found and size 20, page 3 gives items 40 to 44 and page 5 gives an empty list.
        int from = page.getPageSize() > 0 ? Math.min( found.size(), (Math.max( page.getPageIndex(), 1 ) - 1) * page.getPageSize() ) : 0;
        int to = page.getPageSize() > 0 ? Math.min( found.size(), from + page.getPageSize() ) : found.size();
        // The subList is copied, so the page list does not depend on found.
        result.setList( new ArrayList<>( found.subList( from, to ) ) );
    }

    /**
     * Лицевые счета клиента по возрастанию с числом договоров, у которых счёт текущий.
     */
    public List<CustomerAccount> customerAccounts( int customerId ) throws SQLException {
        List<CustomerAccount> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT a.account, (SELECT COUNT(*) FROM customer_link l JOIN contract ct ON ct.id=l.contract_id"
                                                          + " WHERE l.customer_account=a.account" + CURRENT
                                                          + ") FROM customer_account a WHERE a.customer_id=? ORDER BY a.account" ) ) {
            // One timestamp serves both CURRENT placeholders, which come before customer_id in the
            // SQL text.
            Timestamp now = Timestamp.valueOf( LocalDateTime.now() );
            ps.setTimestamp( 1, now );
            ps.setTimestamp( 2, now );
            ps.setInt( 3, customerId );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( new CustomerAccount( rs.getLong( 1 ), rs.getInt( 2 ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Добавляет лицевой счёт; account 0 - следующий после наибольшего из существующих.
     */
    public CustomerAccount customerAccountAdd( int customerId, long account, int userId ) throws SQLException {
        if( account == 0 ) {
            // Account 0 asks for a new number one past the largest in the whole table, or 1 when
            // the table is empty.
            try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT COALESCE(MAX(account), 0) + 1 FROM customer_account" ) ) {
                rs.next();
                account = rs.getLong( 1 );
            }
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO customer_account (account, customer_id) VALUES (?, ?)" ) ) {
            ps.setLong( 1, account );
            ps.setInt( 2, customerId );
            ps.executeUpdate();
        }
        // The number is logged under the key account; a new account starts with 0 linked
        // contracts.
        log( customerId, "account", String.valueOf( account ), userId );
        return new CustomerAccount( account, 0 );
    }

    /**
     * Делает лицевой счёт текущим у договора в его нынешней привязке к клиенту.
     */
    public void customerAccountSet( int customerId, int contractId, long account ) throws SQLException {
        // Only the link current at this moment changes; earlier and later links keep their
        // account. The CURRENT placeholders follow the three key values at 4 and 5.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE customer_link l SET l.customer_account=? WHERE l.contract_id=? AND l.customer_id=?"
                                                          + CURRENT ) ) {
            ps.setLong( 1, account );
            ps.setInt( 2, contractId );
            ps.setInt( 3, customerId );
            setCurrent( ps, 4, LocalDateTime.now() );
            ps.executeUpdate();
        }
    }

    public void customerAccountDelete( int customerId, long account ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM customer_account WHERE customer_id=? AND account=?" ) ) {
            ps.setInt( 1, customerId );
            ps.setLong( 2, account );
            ps.executeUpdate();
        }
    }

    /**
     * Привязка договора к клиенту в момент time.
     */
    public Optional<CustomerLink> getCustomerLink( int contractId, LocalDateTime time ) throws SQLException {
        // If several links match, the one that started last wins.
        try( PreparedStatement ps = con.prepareStatement( "SELECT l.id, l.customer_id, l.customer_account, l.date1, l.date2 FROM customer_link l"
                                                          + " WHERE l.contract_id=?" + CURRENT + " ORDER BY l.date1 DESC LIMIT 1" ) ) {
            ps.setInt( 1, contractId );
            setCurrent( ps, 2, time );
            try( ResultSet rs = ps.executeQuery() ) {
                if( !rs.next() ) {
                    return Optional.empty();
                }
                CustomerLink link = CustomerLink.builder().setContractId( contractId ).setCustomerId( rs.getInt( 2 ) )
                    .setPeriod( period( rs.getTimestamp( 4 ), rs.getTimestamp( 5 ) ) ).build();
                link.setId( rs.getInt( 1 ) );
                // A NULL customer_account reads as 0.
                link.setCustomerAccount( rs.getLong( 3 ) );
                return Optional.of( link );
            }
        }
    }

    /**
     * Документ клиента {"customer":{...}}.
     *
     * @throws BGMessageException если клиента нет
     */
    public JSONObject getCustomerDataJson( int customerId ) throws SQLException, BGMessageException {
        try( PreparedStatement ps = con.prepareStatement( "SELECT data FROM customer WHERE id=?" ) ) {
            ps.setInt( 1, customerId );
            try( ResultSet rs = ps.executeQuery() ) {
                if( !rs.next() ) {
                    throw new BGMessageException( "Клиент не найден: " + customerId );
                }
                // document() guarantees a customer object, so callers can use
                // data.getJSONObject("customer") directly.
                return document( rs.getString( 1 ) );
            }
        }
    }

    /**
     * Записывает значение value поля fieldKey (указатель JSON, недостающие объекты пути
     * создаются); документ клиента после изменения.
     */
    public String updateCustomerFieldValue( int customerId, String fieldKey, String value, int userId ) throws SQLException, BGMessageException {
        JSONObject data = getCustomerDataJson( customerId );
        // Missing objects on the path are created, so /customer/address/city on a document without
        // address adds {"address":{"city":value}} under customer.
        put( data, fieldKey, value );
        return save( customerId, data, fieldKey, value, userId );
    }

    /**
     * Заменяет контакты вида contactType списком text [{value, name}]; записи без значения (пустая
     * строка ввода) не сохраняются.
     */
    public String updateCustomerContact( int customerId, CustomerContactType contactType, String text, int userId )
        throws SQLException, BGMessageException {
        JSONObject data = getCustomerDataJson( customerId );
        JSONArray contacts = new JSONArray();
        new JSONArray( text ).forEach( item -> {
            // Each element must be a JSON object; those with a blank or missing value are dropped,
            // though the raw text, blanks included, is what gets logged.
            if( !((JSONObject)item).optString( "value" ).isBlank() ) {
                contacts.put( item );
            }
        } );
        // The whole contact array at contactType.key is replaced.
        put( data, contactType.key, contacts );
        return save( customerId, data, contactType.key, text, userId );
    }

    public String updateCustomerBank( int customerId, String text, int userId ) throws SQLException, BGMessageException {
        JSONObject data = getCustomerDataJson( customerId );
        // The bank list is replaced exactly as given, with no filtering.
        put( data, "/customer/bank", new JSONArray( text ) );
        return save( customerId, data, "/customer/bank", text, userId );
    }

    /**
     * Договоры, привязанные к клиенту в момент time, по номеру договора.
     */
    public List<CustomerContract> getCustomerContracts( int customerId, LocalDateTime time ) throws SQLException {
        List<CustomerContract> result = new ArrayList<>();
        // Sorted by contract title; CURRENT follows the customer_id placeholder, so the moment
        // binds at 2 and 3.
        try( PreparedStatement ps = con.prepareStatement( "SELECT l.contract_id, ct.title, l.customer_account, l.date1, l.date2 FROM customer_link l"
                                                          + " JOIN contract ct ON ct.id=l.contract_id WHERE l.customer_id=?" + CURRENT
                                                          + " ORDER BY ct.title" ) ) {
            ps.setInt( 1, customerId );
            setCurrent( ps, 2, time );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    CustomerContract contract = new CustomerContract();
                    contract.setContractId( rs.getInt( 1 ) );
                    contract.setContractTitle( rs.getString( 2 ) );
                    contract.setCustomerAccount( rs.getLong( 3 ) );
                    contract.setPeriod( period( rs.getTimestamp( 4 ), rs.getTimestamp( 5 ) ) );
                    result.add( contract );
                }
            }
        }
        return result;
    }

    /**
     * Новый клиент типа type с пустым документом; его код.
     */
    public int getNewCustomerId( Customer.CustomerType type ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO customer (type, data) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setInt( 1, type.ordinal() );
            // document(null) gives the empty document {"customer":{}}.
            ps.setString( 2, document( null ).toString() );
            ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() ) {
                rs.next();
                return rs.getInt( 1 );
            }
        }
    }

    public void addCustomerLink( CustomerLink link ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO customer_link (contract_id, customer_id, customer_account, date1, date2)"
                                                          + " VALUES (?, ?, ?, ?, ?)" ) ) {
            ps.setInt( 1, link.getContractId() );
            ps.setInt( 2, link.getCustomerId() );
            ps.setLong( 3, link.getCustomerAccount() );
            ps.setTimestamp( 4, timestamp( link.getPeriod().getDateFrom() ) );
            // A null end becomes NULL, which CURRENT treats as an open-ended link.
            ps.setTimestamp( 5, timestamp( link.getPeriod().getDateTo() ) );
            ps.executeUpdate();
        }
    }

    /**
     * Клиент с числом договоров, привязанных сейчас, либо null.
     */
    public Customer getCustomer( int customerId ) throws SQLException {
        // The contract count is taken at the moment of the call.
        List<Customer> list = customers( " WHERE c.id=?", null, customerId );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Удаляет клиента с его лицевыми счетами, привязками и историей.
     */
    public void deleteCustomer( int customerId ) throws SQLException {
        // Rows in customer_account, customer_link and customer_log go before the customer row.
        // Each is a separate statement, so whether they apply together depends on the connection's
        // commit mode.
        for( String query : new String[] { "DELETE FROM customer_account WHERE customer_id=?", "DELETE FROM customer_link WHERE customer_id=?",
                                           "DELETE FROM customer_log WHERE customer_id=?", "DELETE FROM customer WHERE id=?" } ) {
            try( PreparedStatement ps = con.prepareStatement( query ) ) {
                ps.setInt( 1, customerId );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Клиенты типа type, у которых значение поля key равно value: [{id, title, inn, passport}],
     * passport - серия и номер паспорта РФ подряд.
     */
    public JSONArray searchByKey( Customer.CustomerType type, String key, String value ) throws SQLException {
        List<JSONObject> data = new ArrayList<>();
        List<Customer> customers = customers( " WHERE c.type=?", data, type.ordinal() );
        JSONArray result = new JSONArray();
        for( int i = 0; i < customers.size(); i++ ) {
            JSONObject json = data.get( i );
            // value must equal the field text exactly, unlike the substring match of
            // searchCustomer; missing passport parts read as empty, so a serial alone still
            // appears.
            if( value.equals( value( json, key ) ) ) {
                result.put( new JSONObject().put( "id", customers.get( i ).getId() ).put( "title", customers.get( i ).getTitle() )
                    .put( "inn", value( json, Customer.Keys.INN.key() ) )
                    .put( "passport", value( json, Customer.CustomerFizDocument.PASSPORT_RF_SERIAL.key() )
                                      + value( json, Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key() ) ) );
            }
        }
        return result;
    }

    /**
     * Привязывает договор к клиенту с момента time, закрывая прежнюю привязку.
     */
    public void setCustomerLink( int contractId, int customerId, LocalDateTime time ) throws SQLException {
        // The old link gets date2=time and the new one starts at time, so at time itself only the
        // new link is current, because CURRENT requires date2 later than t. The new link carries
        // no account.
        setCustomerUnlinkContract( contractId, time );
        addCustomerLink( CustomerLink.builder().setContractId( contractId ).setCustomerId( customerId ).setPeriod( new PeriodWithTime( time, null ) )
            .build() );
    }

    /**
     * Закрывает привязку договора, действующую в момент time, этим моментом; false - её нет.
     */
    public boolean setCustomerUnlinkContract( int contractId, LocalDateTime time ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE customer_link l SET l.date2=? WHERE l.contract_id=?" + CURRENT ) ) {
            ps.setTimestamp( 1, Timestamp.valueOf( time ) );
            ps.setInt( 2, contractId );
            setCurrent( ps, 3, time );
            // Returns true when at least one link was current at time; those rows, matched before
            // date2 changes, are closed at time.
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Последние count изменений поля: массив JSON [{date, user, value}], новые первыми.
     */
    public String getCustomerParameterHistory( int customerId, String fieldKey, int count ) throws SQLException {
        JSONArray result = new JSONArray();
        // Newest first by log id, limited to count; a user with no row in user gives an empty
        // login.
        try( PreparedStatement ps = con.prepareStatement( "SELECT l.dt, u.login, l.value FROM customer_log l LEFT JOIN user u ON u.id=l.user_id"
                                                          + " WHERE l.customer_id=? AND l.field_key=? ORDER BY l.id DESC LIMIT ?" ) ) {
            ps.setInt( 1, customerId );
            ps.setString( 2, fieldKey );
            ps.setInt( 3, count );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.put( new JSONObject().put( "date", TimeUtils.format( rs.getTimestamp( 1 ), "dd.MM.yyyy HH:mm:ss" ) )
                        .put( "user", rs.getString( 2 ) == null ? "" : rs.getString( 2 ) ).put( "value", rs.getString( 3 ) ) );
                }
            }
        }
        return result.toString();
    }

    /**
     * Клиенты по условию where с параметрами; документы клиентов, если нужны, - в data.
     */
    private List<Customer> customers( String where, List<JSONObject> data, Object... params ) throws SQLException {
        List<Customer> result = new ArrayList<>();
        // Rows come in id order; the CURRENT moment binds at 1 and 2, and params follow from 3.
        try( PreparedStatement ps = con.prepareStatement( CUSTOMER_SELECT + where + " ORDER BY c.id" ) ) {
            setCurrent( ps, 1, LocalDateTime.now() );
            for( int i = 0; i < params.length; i++ ) {
                ps.setObject( i + 3, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    Customer customer = new Customer();
                    customer.setId( rs.getInt( 1 ) );
                    // The stored type is an index into CustomerType, the same ordinal written by
                    // getNewCustomerId and used in the type filters.
                    customer.setType( Customer.CustomerType.values()[rs.getInt( 2 )] );
                    JSONObject json = document( rs.getString( 3 ) );
                    // Legal customers show TITLE; others join last, first and middle name while
                    // skipping empty parts, so a missing middle name gives "Last First" with one
                    // space.
                    customer.setTitle( customer.getType() == Customer.CustomerType.JUR_CUSTOMER ? value( json, Customer.Keys.TITLE.key() )
                                       : Stream.of( Customer.Keys.LAST_NAME, Customer.Keys.FIRST_NAME, Customer.Keys.MIDDLE_NAME )
                                           .map( k -> value( json, k.key() ) ).filter( s -> !s.isEmpty() ).collect( Collectors.joining( " " ) ) );
                    customer.setContractCount( rs.getInt( 4 ) );
                    result.add( customer );
                    // data is filled only when given, in step with result.
                    if( data != null ) {
                        data.add( json );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Writes the whole document, then logs key and value; the returned text is the saved document.
     */
    private String save( int customerId, JSONObject data, String key, String value, int userId ) throws SQLException {
        try( PreparedStatement ps = con.prepareStatement( "UPDATE customer SET data=? WHERE id=?" ) ) {
            ps.setString( 1, data.toString() );
            ps.setInt( 2, customerId );
            ps.executeUpdate();
        }
        log( customerId, key, value, userId );
        return data.toString();
    }

    private void log( int customerId, String key, String value, int userId ) throws SQLException {
        // The change time comes from the database's NOW(), not the application clock.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO customer_log (customer_id, field_key, value, user_id, dt) VALUES (?, ?, ?, ?, NOW())" ) ) {
            ps.setInt( 1, customerId );
            ps.setString( 2, key );
            ps.setString( 3, value );
            ps.setInt( 4, userId );
            ps.executeUpdate();
        }
    }

    private static JSONObject document( String text ) {
        // Null or empty text becomes an empty object, and a missing customer entry, or one that is
        // not an object, is replaced with an empty object.
        JSONObject json = text == null || text.isEmpty() ? new JSONObject() : new JSONObject( text );
        if( json.optJSONObject( "customer" ) == null ) {
            json.put( "customer", new JSONObject() );
        }
        return json;
    }

    /**
     * Значение по указателю JSON строкой; нет значения - пустая строка.
     */
    private static String value( JSONObject json, String pointer ) {
        Object value;
        try {
            // optQuery throws on a malformed pointer, and that case is treated like a missing
            // value; non-string values such as numbers come back as text.
            value = json.optQuery( pointer );
        }
        catch( RuntimeException e ) {
            value = null;
        }
        return value == null ? "" : String.valueOf( value );
    }

    private static void put( JSONObject json, String pointer, Object value ) {
        // The leading slash is dropped and each token is unescaped as in JSON Pointer, ~1 before
        // ~0, so "a~1b" names the key "a/b". The last token receives value; earlier tokens walk
        // down, replacing any non-object on the path with a new object.
        String[] tokens = pointer.replaceFirst( "^/", "" ).split( "/" );
        JSONObject node = json;
        for( int i = 0; i < tokens.length; i++ ) {
            String token = tokens[i].replace( "~1", "/" ).replace( "~0", "~" );
            if( i == tokens.length - 1 ) {
                node.put( token, value );
            }
            else {
                if( node.optJSONObject( token ) == null ) {
                    node.put( token, new JSONObject() );
                }
                node = node.getJSONObject( token );
            }
        }
    }

    /**
     * Binds one moment to the two consecutive CURRENT placeholders starting at index.
     */
    private static void setCurrent( PreparedStatement ps, int index, LocalDateTime time ) throws SQLException {
        ps.setTimestamp( index, Timestamp.valueOf( time ) );
        ps.setTimestamp( index + 1, Timestamp.valueOf( time ) );
    }

    private static PeriodWithTime period( Timestamp from, Timestamp to ) {
        // Either end may be NULL in the table; null ends stay null.
        return new PeriodWithTime( from == null ? null : from.toLocalDateTime(), to == null ? null : to.toLocalDateTime() );
    }

    private static Timestamp timestamp( Date date ) {
        // Null stays null, so the column is stored as SQL NULL.
        return date == null ? null : new Timestamp( date.getTime() );
    }
}
