/*
 * Test fixtures that write address directories, contract parameters and contracts straight into
 * the database through the setup's JDBC connection. The method that creates a contract first fills
 * the directories. It then inserts the contract, reads its generated id and attaches an address
 * and a note parameter to it. The methods can be called again and again, because directory rows
 * are inserted with INSERT IGNORE or REPLACE.
 */
package ru.seltevo.bgbilling.kernel.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Справочник адресов, параметры договоров и договоры для тестов карточки и поиска.
 */
public final class ContractTestData {

    /**
     * These parameter ids match the ids inserted into contract_parameter by directories, so tests
     * can look up a parameter row by its id.
     */
    public static final int ADDRESS = 1;
    public static final int CONNECTION = 2;
    public static final int SERVICES = 3;
    public static final int EMAIL = 4;
    public static final int NOTE = 5;

    private ContractTestData() {
    }

    /**
     * Город "Тестоград", улица "Ленина" с домами 5 и 7а, параметры (адрес, список, мультисписок,
     * e-mail, текст) со значениями справочников.
     */
    public static void directories() throws Exception {
        // INSERT IGNORE leaves rows that already exist untouched, and REPLACE rewrites parameters
        // 1 to 5 with these types and titles. A second call therefore does not fail, and it resets
        // any parameter definitions a test has changed.
        exec( "INSERT IGNORE INTO address_city (id, title) VALUES (1, 'Тестоград')",
              "INSERT IGNORE INTO address_street (id, title, cityid) VALUES (1, 'Ленина', 1)",
              "INSERT IGNORE INTO address_house (id, streetid, house, frac, post_index) VALUES (1, 1, 5, '', '123456'), (2, 1, 7, 'а', '')",
              "REPLACE INTO contract_parameter (id, type, title, sort) VALUES (1, 2, 'Адрес', 1), (2, 4, 'Подключение', 2),"
                  + " (3, 7, 'Услуги', 3), (4, 6, 'E-mail', 4), (5, 1, 'Примечание', 5)",
              "INSERT IGNORE INTO contract_parameter_list_value (id, pid, title) VALUES (1, 2, 'Оптика'), (2, 2, 'Медь'), (3, 3, 'Интернет'), (4, 3, 'ТВ')" );
    }

    /**
     * Договор title с адресом "Ленина, 5, кв. flat" и примечанием; его код.
     */
    public static int contract( String title, String flat ) throws Exception {
        // Run on every call, so a contract can be created without any earlier setup step.
        directories();
        try( Connection con = Setup.getSetup().getDBConnection();
             PreparedStatement ps = con.prepareStatement( "INSERT INTO contract (title, comment, date1) VALUES (?, 'тест', '2026-01-01')",
                                                          Statement.RETURN_GENERATED_KEYS ) ) {
            ps.setString( 1, title );
            ps.executeUpdate();
            // With RETURN_GENERATED_KEYS the single row holds the new contract id. The insert
            // affects one row, so next() finds it.
            try( ResultSet rs = ps.getGeneratedKeys() ) {
                rs.next();
                int id = rs.getInt( 1 );
                // Parameter 1 points at house 1 (Ленина 5) and also stores the full address text.
                // Parameter 5 holds the note text "Примечание <title>" that card and report tests
                // look for.
                exec( "INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, address) VALUES (" + id + ", 1, 1, '" + flat
                      + "', 'Тестоград, Ленина, д. 5, кв. " + flat + "')",
                      "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (" + id + ", 5, 'Примечание " + title + "')" );
                return id;
            }
        }
    }

    /**
     * All queries run in order on one connection and statement, and both are closed afterwards;
     * the first failing query stops the rest.
     */
    private static void exec( String... queries ) throws Exception {
        try( Connection con = Setup.getSetup().getDBConnection(); Statement st = con.createStatement() ) {
            for( String query : queries ) {
                st.executeUpdate( query );
            }
        }
    }
}
