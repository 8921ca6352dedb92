/*
 * Keeps named counters. list reads them with num exposed as the index, update saves one, delete
 * removes one by id, and getNextNamedNumberIndex advances a counter by title and returns its new
 * value. Every statement runs through ServerUtils on the connection passed to the constructor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Именованные номера (contract_pattern_named_number): счётчики номеров под названиями.
 */
public class ContractPatternNamedNumberDao {

    private final Connection con;

    public ContractPatternNamedNumberDao( Connection con ) {
        this.con = con;
    }

    public List<ContractPatternNamedNumber> list() throws SQLException {
        List<ContractPatternNamedNumber> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, num FROM contract_pattern_named_number ORDER BY title, id" );
             ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                ContractPatternNamedNumber number = new ContractPatternNamedNumber();
                number.setId( rs.getInt( 1 ) );
                number.setTitle( rs.getString( 2 ) );
                number.setIndex( rs.getInt( 3 ) );
                result.add( number );
            }
        }
        return result;
    }

    public void update( ContractPatternNamedNumber number ) throws SQLException {
        // An id of 0 or below marks a new counter, which is inserted; a positive id updates that
        // row's title and value.
        if( number.getId() > 0 ) {
            ServerUtils.update( con, "UPDATE contract_pattern_named_number SET title=?, num=? WHERE id=?", number.getTitle(), number.getIndex(), number.getId() );
        }
        else {
            ServerUtils.update( con, "INSERT INTO contract_pattern_named_number (title, num) VALUES (?, ?)", number.getTitle(), number.getIndex() );
        }
    }

    /**
     * Увеличивает счётчик номера title (нет номера - заводит его с 1) и возвращает новое значение.
     */
    public int getNextNamedNumberIndex( String title ) throws SQLException {
        // MySQL's ON DUPLICATE KEY UPDATE applies num=num+1 when the insert clashes with an
        // existing unique key. If title is such a key, a stored counter at 4 becomes 5, while an
        // unknown title starts at 1.
        ServerUtils.update( con, "INSERT INTO contract_pattern_named_number (title, num) VALUES (?, 1) ON DUPLICATE KEY UPDATE num=num+1", title );
        // The new value is read back by title in a separate query on the same connection.
        try( PreparedStatement ps = ServerUtils.prepare( con, "SELECT num FROM contract_pattern_named_number WHERE title=?", title );
             ResultSet rs = ps.executeQuery() ) {
            rs.next();
            return rs.getInt( 1 );
        }
    }

    public void delete( int id ) throws SQLException {
        ServerUtils.update( con, "DELETE FROM contract_pattern_named_number WHERE id=?", id );
    }
}
