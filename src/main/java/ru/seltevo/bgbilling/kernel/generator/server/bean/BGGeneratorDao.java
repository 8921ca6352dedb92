/*
 * Stores number generators in bg_generator and builds contract numbers from them. Reads go through
 * select with one bound parameter, and update inserts or updates and copies a new key into the
 * bean. contractTitle loads a generator and draws the next sequence value. It then replaces ${NX},
 * ${Y2}, ${Y4} and ${time:...} in one regex pass, and finally fills one ${NRX} from the largest
 * matching title already in the contract table.
 */
package ru.seltevo.bgbilling.kernel.generator.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.sequence.server.bean.BGSequenceDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Генераторы номеров (bg_generator).
 */
public class BGGeneratorDao {

    private static final String SELECT = "SELECT id, title, pattern, sequence_id, type FROM bg_generator";

    private final Connection con;

    public BGGeneratorDao( Connection con ) {
        this.con = con;
    }

    public List<BGGenerator> list( BGGeneratorType type ) throws SQLException {
        // Types are stored by enum constant name and mapped back in select.
        return select( SELECT + " WHERE type=? ORDER BY title, id", type.name() );
    }

    public BGGenerator get( int id ) throws SQLException {
        List<BGGenerator> result = select( SELECT + " WHERE id=?", id );
        // Returns the first matching row, or null when there is none.
        return result.isEmpty() ? null : result.get( 0 );
    }

    /**
     * Сохраняет генератор; новому (id 0) ставит полученный код.
     */
    public void update( BGGenerator generator ) throws SQLException {
        if( generator.getId() > 0 ) {
            // An existing generator keeps its type: this UPDATE sets only title, pattern and
            // sequence.
            ServerUtils.update( con, "UPDATE bg_generator SET title=?, pattern=?, sequence_id=? WHERE id=?",
                                generator.getTitle(), generator.getPattern(), generator.getSequenceId(), generator.getId() );
            return;
        }
        try( PreparedStatement ps = ServerUtils.prepare( con, "INSERT INTO bg_generator (title, pattern, sequence_id, type) VALUES (?, ?, ?, ?)",
                                                         generator.getTitle(), generator.getPattern(), generator.getSequenceId(),
                                                         generator.getGeneratorType().name() ) ) {
            ps.executeUpdate();
            generator.setId( ServerUtils.lastInsertId( ps ) );
        }
    }

    /**
     * Номер договора contractId от генератора id на дату date, либо null, если генератора нет:
     * ${NX} - следующее значение последовательности генератора (без неё - код договора), ${Y2},
     * ${Y4}, ${time:формат} - дата, ${NRX} - следующий номер среди договоров с тем же номером
     * после прочих подстановок; X - число цифр.
     */
    public String contractTitle( int id, int contractId, Date date ) throws SQLException {
        BGGenerator generator = get( id );
        if( generator == null ) {
            return null;
        }
        // next runs on every call, before the pattern is read, whether or not the pattern contains
        // ${NX}.
        long number = new BGSequenceDao( con ).next( generator.getSequenceId() );
        // Group 1 is the digit count of ${NX}, group 2 the 2 or 4 of a year, and group 3 a
        // ${time:...} format. ${NR5} does not match here because N must be followed by digits, so
        // it survives to the second pass.
        Matcher matcher = Pattern.compile( "\\$\\{(?:N(\\d+)|Y(2|4)|time:([^}]*))\\}" ).matcher( generator.getPattern() );
        StringBuilder title = new StringBuilder();
        while( matcher.find() ) {
            // ${Y2} becomes the format yy and ${Y4} becomes yyyy; for ${NX} the format is null and
            // not used.
            String format = matcher.group( 2 ) == null ? matcher.group( 3 ) : "y".repeat( Integer.parseInt( matcher.group( 2 ) ) );
            // For ${N5} and sequence value 42 the text is 00042. A value of 0 or less falls back
            // to contractId, so contract 7 gives 00007. Longer numbers are not cut.
            String value = matcher.group( 1 ) == null ? TimeUtils.format( date, format )
                                                      : String.format( "%0" + matcher.group( 1 ) + "d", number > 0 ? number : contractId );
            // quoteReplacement keeps $ and backslashes in the value as literal text instead of
            // reading them as group references.
            matcher.appendReplacement( title, Matcher.quoteReplacement( value ) );
        }
        matcher.appendTail( title );
        // Only the first ${NRX} is replaced.
        matcher = Pattern.compile( "\\$\\{NR(\\d+)\\}" ).matcher( title );
        if( !matcher.find() ) {
            return title.toString();
        }
        int digits = Integer.parseInt( matcher.group( 1 ) );
        String prefix = title.substring( 0, matcher.start() );
        String suffix = title.substring( matcher.end() );
        // The pattern asks for the prefix, exactly the given number of digits, and the suffix,
        // anchored at both ends.
        String regexp = "^" + Pattern.quote( prefix ) + "[0-9]{" + digits + "}" + Pattern.quote( suffix ) + "$";
        try( PreparedStatement ps = ServerUtils.prepare( con, "SELECT MAX(title) FROM contract WHERE title REGEXP ?", regexp );
             ResultSet rs = ps.executeQuery() ) {
            String last = rs.next() ? rs.getString( 1 ) : null;
            // All matches have the same length and the same text around the digits, so the
            // greatest title holds the greatest number. With prefix A- and last title A-041, next
            // is 42 and the result is A-042; no match gives 1.
            int next = last == null ? 1 : Integer.parseInt( last.substring( prefix.length(), prefix.length() + digits ) ) + 1;
            return prefix + String.format( "%0" + digits + "d", next ) + suffix;
        }
    }

    public int delete( int id ) throws SQLException {
        return ServerUtils.update( con, "DELETE FROM bg_generator WHERE id=?", id );
    }

    private List<BGGenerator> select( String query, Object param ) throws SQLException {
        List<BGGenerator> result = new ArrayList<>();
        try( PreparedStatement ps = ServerUtils.prepare( con, query, param ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                BGGenerator generator = new BGGenerator();
                generator.setId( rs.getInt( 1 ) );
                generator.setTitle( rs.getString( 2 ) );
                generator.setPattern( rs.getString( 3 ) );
                generator.setSequenceId( rs.getInt( 4 ) );
                // valueOf throws for a stored type name that has no enum constant.
                generator.setGeneratorType( BGGeneratorType.valueOf( rs.getString( 5 ) ) );
                result.add( generator );
            }
        }
        return result;
    }
}
