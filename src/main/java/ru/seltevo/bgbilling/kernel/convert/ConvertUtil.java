/*
 * Helpers for scripts that load outside data into the billing database. They build lookup maps
 * from the city, country, street and house tables, parse delimited text files, create contracts
 * from a pattern, post payments and charges, set statuses, close contracts and delete orphaned
 * card rows. Instance methods work through the one JDBC connection given to the constructor, which
 * the DAOs and the ScriptUtils helper built there share. Many deprecated methods only forward to
 * that helper. Build one instance per connection, use it, then close it, for example with
 * try-with-resources.
 */
package ru.seltevo.bgbilling.kernel.convert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.ScriptUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Класс утилит для скриптов импорта данных в биллинг
 *
 */
public class ConvertUtil
    implements AutoCloseable
{
    /**
     * Kept only so createContract can pass it to the password generator.
     */
    private DefaultServerSetup setup;
    private Connection con;
    private PaymentDao paymentDao;
    private ChargeDao chargeDao;
    private ContractStatusDao contractStatusDao;
    private ContractDao contractDao;

    /**
     * Helper that most deprecated methods hand their work to unchanged.
     */
    private ScriptUtils su;

    public ConvertUtil( DefaultServerSetup setup, Connection con )
        throws BGException
    {
        this.setup = setup;
        this.con = con;
        this.su = new ScriptUtils( setup, con );
        // Every DAO gets the same connection as the helper, so all reads and writes in this class
        // go through it.
        this.paymentDao = new PaymentDao( con );
        this.chargeDao = new ChargeDao( con );
        this.contractStatusDao = new ContractStatusDao( con );
        this.contractDao = new ContractDao( con, 0 );
    }

    @Override
    public void close()
        throws BGException
    {
        // The helper is closed before the contract DAO; if its close throws, the contract DAO's
        // close is not reached.
        su.close();
        contractDao.close();
    }

    // удаляет договора из списка групп
    @Deprecated
    public int removeContracts( int group )
        throws Exception
    {
        // The single group number is turned into a string, converted by Utils.enumToMask, and the
        // result goes to the mask overload.
        return removeContracts( Utils.enumToMask( String.valueOf( group ) ) );
    }

    // удаляет договора из списка групп
    @Deprecated
    public int removeContracts( long groups )
        throws Exception
    {
        // Passes null as the list of ids to keep, leaving its meaning to the helper.
        return removeContracts( groups, null );
    }

    // удаляет договора из списка групп
    @Deprecated
    public int removeContracts( long groups, String exceptIds )
        throws Exception
    {
        return su.removeContracts( groups, exceptIds );
    }

    // удаляет записи user_card_ и card_packet_, не привязанные к существующим договорам
    public void removeCerberCryptGarbage( int mid_cc )
        throws SQLException, BGException
    {
        // The LEFT JOIN with contract.id IS NULL keeps only card rows whose cid matches no
        // contract. mid_cc is joined into the table name, so 5 reads user_card_5.
        String query = "SELECT uc.id, contract.id FROM user_card_" + mid_cc
                       + " AS uc LEFT JOIN contract ON uc.cid = contract.id WHERE contract.id IS NULL";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        List<Integer> ucids = new ArrayList<>();

        while( rs.next() )
            ucids.add( rs.getInt( 1 ) );
        rs.close();
        ps.close();

        // Both id lists are collected before anything is deleted, so the two deletes work from one
        // snapshot of orphaned rows.
        query = "SELECT cp.id, contract.id FROM card_packet_" + mid_cc
                + " AS cp LEFT JOIN contract ON cp.cid = contract.id WHERE contract.id IS NULL";

        ps = con.prepareStatement( query );
        rs = ps.executeQuery();

        List<Integer> cpids = new ArrayList<>();

        while( rs.next() )
            cpids.add( rs.getInt( 1 ) );
        rs.close();
        ps.close();

        // The size check skips the DELETE when nothing was found; otherwise the query would
        // contain an empty IN () list.
        if( ucids.size() > 0 )
        {
            System.out.println( "remove " + ucids.size() + " garbage user_card_" + mid_cc + "..." );

            // Ids go into the SQL text as a list built by Utils.toString, not as bound parameters,
            // so the statement length grows with the number of orphans.
            query = "DELETE FROM user_card_" + mid_cc + " WHERE id IN (" + Utils.toString( ucids ) + ")";

            ps = con.prepareStatement( query );
            ps.executeUpdate();
            ps.close();
        }

        if( cpids.size() > 0 )
        {
            System.out.println( "remove " + cpids.size() + " garbage card_packet_" + mid_cc + "..." );

            query = "DELETE FROM card_packet_" + mid_cc + " WHERE id IN (" + Utils.toString( cpids ) + ")";

            ps = con.prepareStatement( query );
            ps.executeUpdate();
            ps.close();
        }

    }

    // получает мапу тарифов
    @Deprecated
    public Map<String, Integer> getBillingTariffMap()
        throws Exception
    {
        return su.getBillingTariffMap();
    }

    // получает мапу код города - название улицы в нижнем регистре - (id, origin_title)
    public Map<Integer, Map<String, Map<String, Object>>> getBillingStreetMap()
        throws SQLException
    {
        // Two-level map from city id, then lowercased street title, to a small map holding the
        // street id and the title as stored.
        Map<Integer, Map<String, Map<String, Object>>> result = new HashMap<>();
        String query = "SELECT id, title, cityid FROM address_street";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            int cityId = rs.getInt( "cityid" );
            String title = rs.getString( "title" );
            int streetId = rs.getInt( "id" );

            Map<String, Map<String, Object>> streets = result.get( cityId );
            if( streets == null )
            {
                streets = new HashMap<>();
                result.put( cityId, streets );
            }

            // The lookup uses the lowercased title, so titles differing only in case collide. With
            // "Lenina" and "LENINA" in city 3, only the row read first keeps its id, and the query
            // sets no order. A null title would throw here.
            Map<String, Object> map = streets.get( title.toLowerCase() );

            if( map == null )
            {
                map = new HashMap<>();
                map.put( "id", streetId );
                map.put( "origin_title", title );
                streets.put( title.toLowerCase(), map );
            }

        }
        rs.close();
        ps.close();
        return result;
    }

    // добавляет новый тариф
    @Deprecated
    public int addNewTariff( String title )
        throws Exception
    {
        return su.addNewTariff( title );
    }

    /**
     * Reads the whole file into memory and returns one map per line, naming columns positionally
     * by the given field names.
     */
    public static List<Map<String, String>> loadTxtDB( String filePath, String charsetName, String splitRegexp,
                                                       String... fields )
        throws UnsupportedEncodingException, IOException
    {
        List<Map<String, String>> result = new ArrayList<>();
        StringBuffer strBuffer = new StringBuffer();

        try( InputStreamReader stream = new InputStreamReader( new FileInputStream( filePath ), charsetName ) )
        {
            int count = 0;
            char[] buff = new char[1024];
            // read returns -1 at end of stream, so the loop stops there; the reader decodes the
            // file with the given charset, so a character split between reads stays whole.
            while( ( count = stream.read( buff, 0, 1024 ) ) > 0 )
                strBuffer.append( buff, 0, count );
        }

        // Splitting on "\n" alone leaves a carriage return at line ends in CRLF files; the trim
        // below strips it. String.split drops trailing empty strings, so a final newline adds no
        // extra record.
        String[] lines = strBuffer.toString().split( "\n" );

        for( String line : lines )
        {
            // Blank lines are not skipped. An empty line splits into one empty word, giving "" for
            // the first field and null for the rest.
            line = line.trim();

            Map<String, String> map = new HashMap<>();

            // The limit of -1 keeps empty trailing columns. With regex ";" and fields x, y, z, the
            // line "a;;" gives x=a, y="", z="", while "a;b" gives x=a, y=b, z=null; extra columns
            // are ignored.
            String[] words = line.split( splitRegexp, -1 );
            int idx = 0;
            for( String fieldName : fields )
                map.put( fieldName, ( idx < words.length ? words[idx++].trim() : null ) );

            result.add( map );
        }
        return result;
    }

    // получает мапу код улицы - номер дома[разделитель дробь] - код дома в биллинге
    public Map<Integer, Map<String, Integer>> getBillingHouseMap( String delim )
        throws SQLException
    {
        // Two-level map from street id, then a house key from getHouseKey, to the house id.
        // Callers must build their lookup keys with the same delimiter.
        Map<Integer, Map<String, Integer>> result = new HashMap<>();

        String query = "SELECT streetid, house, id, frac FROM address_house";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            int streetId = rs.getInt( 1 );
            int house = rs.getInt( 2 );
            int houseId = rs.getInt( 3 );
            String frac = rs.getString( 4 );

            Map<String, Integer> houses = result.get( streetId );
            if( houses == null )
            {
                houses = new HashMap<>();
                result.put( streetId, houses );
            }

            String key = getHouseKey( house, frac, delim );

            // Unlike the street and city maps, put is unconditional, so a later row with the same
            // key replaces the earlier house id.
            houses.put( key, houseId );
        }
        rs.close();
        ps.close();
        return result;
    }

    /**
     * Builds the house key from the number, plus the delimiter and the lowercased fraction when
     * one is present. House 12 with fraction " A " and delim "/" gives "12/a"; with a null
     * fraction it gives "12".
     */
    private static String getHouseKey( int house, String frac, String delim )
    {
        String result = String.valueOf( house );
        // The fraction is trimmed before the emptiness check, so surrounding spaces never end up
        // in the key.
        if( frac != null )
            frac = frac.trim();

        if( !Utils.isEmptyString( frac ) )
            result += delim + frac.toLowerCase();

        return result;

    }

    // проставляет баланс договора на дату
    @Deprecated
    public void setBalance( int contractId, Date date )
        throws BGException
    {
        su.setBalance( contractId, date );
    }

    // баланс договора
    @Deprecated
    public BigDecimal getBalance( Date time, int contractId )
        throws BGException
    {
        return su.getBalance( time, contractId );
    }

    // получает мапу название города в нижнем регистре - (id, origin_title)
    public Map<String, Map<String, Object>> getBillingCityMap()
        throws SQLException
    {
        // Map from lowercased city title to the city id and the stored title. Later rows whose
        // lowercased title is already present are reported on stderr and dropped, so the first row
        // read wins.
        Map<String, Map<String, Object>> result = new HashMap<>();

        String query = "SELECT id, title FROM address_city";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            String title = rs.getString( "title" );
            int cityId = rs.getInt( "id" );

            Map<String, Object> map = result.get( title.toLowerCase() );

            if( map == null )
            {
                map = new HashMap<>();
                map.put( "id", cityId );
                map.put( "origin_title", title );

                result.put( title.toLowerCase(), map );
            }
            else
                System.err.println( "dublicate city " + title );
        }
        rs.close();
        ps.close();
        return result;
    }

    // получает мапу название страны в нижнем регистре - (id, origin_title)
    public Map<String, Map<String, Object>> getBillingCountryMap()
        throws SQLException
    {
        // Same layout as the city map, but each row is put unconditionally, so a later duplicate
        // title replaces the earlier entry without a warning.
        Map<String, Map<String, Object>> result = new HashMap<>();

        String query = "SELECT id, title FROM address_country";

        PreparedStatement ps = con.prepareStatement( query );
        ResultSet rs = ps.executeQuery();

        while( rs.next() )
        {
            Map<String, Object> map = new HashMap<>();
            int id = rs.getInt( 1 );
            String title = rs.getString( 2 );

            map.put( "id", id );
            map.put( "origin_title", title );

            result.put( title.toLowerCase(), map );
        }
        rs.close();
        ps.close();
        return result;
    }

    // добавление договора в группу
    @Deprecated
    public void addContractGroup( int cid, int group )
        throws BGException
    {
        su.addContractGroup( cid, group );
    }

    // добавляет тариф договору
    @Deprecated
    public void addContractTariff( int cid, int tariffId, Date date1, String comment )
        throws Exception
    {
        su.addContractTariff( cid, tariffId, date1, comment );
    }

    // включает модуль договору
    @Deprecated
    public void addContractModule( int cid, int mid )
        throws BGException
    {
        su.addContractModule( cid, mid );
    }

    // добавляет параметр вида Текст
    @Deprecated
    public void addContractParameter( int cid, int pid, String value )
        throws Exception
    {
        addContractParameter( cid, pid, value, null );
    }

    // добавляет параметр вида Текст
    @Deprecated
    public void addContractParameter( int cid, int pid, String value, String comment )
        throws Exception
    {
        su.addContractParameter( cid, pid, value, comment );
    }

    // добавляет параметр-адрес
    @Deprecated
    public void addContractAddressParameter( int cid, int pid, int countryId, int cityId, int streetId, int houseId,
                                             String flat, String streetUserValue, String houseUserValue )
        throws Exception
    {
        su.addContractAddressParameter( cid, pid, countryId, cityId, streetId, houseId, flat, streetUserValue,
                                        houseUserValue );
    }

    @Deprecated
    public String getContractParameter( int cid, int pid )
        throws Exception
    {
        return su.getContractParameter( cid, pid );
    }

    // обновить примечание
    @Deprecated
    void updateNote( int contractId, String title, String text )
        throws Exception
    {
        su.updateNote( contractId, title, text );
    }

    // создаёт договор по шаблону
    public Contract createContract( int pattern_id, String title, String comment, Date date1 )
        throws Exception
    {
        // A fresh password is generated from the server setup for each contract, so contracts made
        // from the same pattern do not share one.
        String passwd = PswdGen.generatePassword( setup );

        ContractCreateData data = ContractCreateData.builder()
                                                    .setPatternId( pattern_id )
                                                    .setTitle( title )
                                                    .setDateFrom( date1 )
                                                    .setPassword( passwd )
                                                    .build();

        // The contract comes from the pattern first. The comment, which the create data does not
        // carry, is then saved by a second update, only when a contract was returned and a comment
        // was given.
        Contract contract = contractDao.createFromPattern( data, true );

        if( contract != null && comment != null )
        {
            contract.setComment( comment );
            contractDao.update( contract );
        }

        return contract;
    }

    // добавляет платёж по договору
    public void addContractPayment( int cid, int paymentTypeId, Date date, BigDecimal sum, String comment )
        throws Exception
    {
        // The payment bean is built from the arguments with user id 0 and passed straight to the
        // DAO's update. Nothing is returned, so the caller gets no id for the new row.
        paymentDao.update( Payment.builder()
                                  .setDate( date )
                                  .setContractId( cid )
                                  .setTypeId( paymentTypeId )
                                  .setUserId( 0 )
                                  .setSum( sum )
                                  .setComment( comment )
                                  .build() );
    }

    // добавляет начисление по договору
    public void addContractCharge( int cid, int chargeTypeId, Date date, BigDecimal sum, String comment )
        throws Exception
    {
        // Mirrors addContractPayment for charges, again with user id 0.
        chargeDao.update( Charge.builder()
                                .setDate( date )
                                .setContractId( cid )
                                .setTypeId( chargeTypeId )
                                .setUserId( 0 )
                                .setSum( sum )
                                .setComment( comment )
                                .build() );
    }

    // закрывает договор
    public void closeContract( int contractId, Date date, boolean fast )
        throws Exception
    {
        // The fast path only loads the contract, sets its end date and saves it. The other path
        // hands the work to the DAO's closeContract with two zero arguments and the date.
        if( fast )
        {
            Contract contract = contractDao.get( contractId );
            contract.setDateTo( date );
            contractDao.update( contract );
        }
        else
        {
            contractDao.closeContract( contractId, 0, 0, date );
        }
    }

    public void setStatus( int contractId, int status, Date dateFrom, String comment )
        throws Exception
    {
        // Overload that always passes false for processEvent.
        setStatus( contractId, status, dateFrom, comment, false );
    }

    public void setStatus( int contractId, int status, Date dateFrom, String comment, boolean processEvent )
        throws Exception
    {
        // The status bean holds only contract, status code, start date and comment. The DAO's
        // changeStatus gets it with 0 and the processEvent flag.
        ContractStatus newStatus = ContractStatus.builder()
                                                 .setContractId( contractId )
                                                 .setStatus( status )
                                                 .setDateFrom( dateFrom )
                                                 .setComment( comment )
                                                 .build();

        contractStatusDao.changeStatus( newStatus, 0, processEvent );
    }

    /**
     * Поиск договора по параметру-адресу и дому
     */
    public Contract findContract( int pid, int houseId, String flat )
        throws SQLException,
            BGException
    {
        Contract contract = null;
        // Matches the address parameter on parameter id, house id and flat text exactly. Under SQL
        // equality a null flat matches no row.
        String query = "SELECT cid FROM contract_parameter_type_2 WHERE pid=? AND hid=? AND flat=?";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, pid );
            ps.setInt( 2, houseId );
            ps.setString( 3, flat );

            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first matching row is used, even if several contracts share the same
                // address.
                if( rs.next() )
                {
                    int contractId = rs.getInt( 1 );
                    contract = contractDao.get( contractId );
                    // A row pointing at a contract the DAO cannot load is logged on stderr, and
                    // the method then returns null, the same as when no row matches.
                    if( contract == null )
                        System.err.println( "error contract on contract_parameter_type_2.cid=" + contractId );
                }
            }
        }
        return contract;
    }

    /**
     * Получить договоры по маске группы
     */
    @Deprecated
    public List<Contract> getContracts( long groupMask )
        throws BGException
    {
        return su.getGroupContracts( groupMask );
    }

    // удаляет договора из списка групп многопоточно
    @Deprecated
    public static void removeContractsMultiThread( Connection con, Setup setup, int group, String exceptIds,
                                                   int threadCount )
        throws SQLException,
            BGException
    {
        // The static variant builds its own helper on the given connection, and try-with-resources
        // closes it even when the removal throws.
        try (ScriptUtils su = new ScriptUtils( setup, con ))
        {
            su.removeContractsMultiThread( group, exceptIds, threadCount );
        }
    }

    @Deprecated
    public void setGroup( int cid, int group )
        throws BGException
    {
        // Same call as addContractGroup; both names add the contract to the group.
        su.addContractGroup( cid, group );
    }

    @Deprecated
    public void unsetGroup( int contractId, int group )
        throws BGException
    {
        // Counterpart of setGroup, passing the contract and group to the helper's
        // deleteContractGroup.
        su.deleteContractGroup( contractId, group );
    }
}
