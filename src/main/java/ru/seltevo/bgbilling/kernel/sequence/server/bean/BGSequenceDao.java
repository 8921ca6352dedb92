/*
 * Stores and advances BGSequence rows in bg_sequence through a caller-owned connection. Every read
 * goes through select(), which binds one parameter and maps the six columns of SELECT. update()
 * inserts new sequences and writes the new key back into the bean; for existing ones it changes
 * only the title and mode. next() reads the current row, decides whether the period has changed,
 * and writes the new counter and reset date. Enum fields are stored by their names.
 */
package ru.seltevo.bgbilling.kernel.sequence.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Последовательности (bg_sequence).
 */
public class BGSequenceDao {

    /**
     * The column order here must match the indexes 1 to 6 that select() reads.
     */
    private static final String SELECT = "SELECT id, title, counter, mode, reset_date, type FROM bg_sequence";

    private final Connection con;

    public BGSequenceDao( Connection con ) {
        this.con = con;
    }

    public List<BGSequence> list( BGSequenceType type ) throws SQLException {
        // The type is matched by its enum name, and results are sorted by title and then by id.
        return select( SELECT + " WHERE type=? ORDER BY title, id", type.name() );
    }

    public BGSequence get( int id ) throws SQLException {
        List<BGSequence> result = select( SELECT + " WHERE id=?", id );
        return result.isEmpty() ? null : result.get( 0 );
    }

    /**
     * Сохраняет последовательность; новой (id 0) ставит полученный код. Счётчик задаётся только
     * новой последовательности.
     */
    public void update( BGSequence sequence ) throws SQLException {
        // For an existing sequence only the title and mode change. The stored counter, reset date
        // and type are kept.
        if( sequence.getId() > 0 ) {
            ServerUtils.update( con, "UPDATE bg_sequence SET title=?, mode=? WHERE id=?",
                                sequence.getTitle(), sequence.getSequenceMode().name(), sequence.getId() );
            return;
        }
        try( PreparedStatement ps = ServerUtils.prepare( con, "INSERT INTO bg_sequence (title, counter, mode, type) VALUES (?, ?, ?, ?)",
                                                         sequence.getTitle(), sequence.getCounter(), sequence.getSequenceMode().name(),
                                                         sequence.getSequenceType().name() ) ) {
            ps.executeUpdate();
            // The key that the database generates is set on the passed bean, so the caller sees
            // the new id after the call.
            sequence.setId( ServerUtils.lastInsertId( ps ) );
        }
    }

    /**
     * Следующее значение счётчика последовательности id (нет её - 0); счётчик сбрасывается, если
     * с последнего сброса сменился день, месяц или год (по режиму).
     */
    public long next( int id ) throws SQLException {
        // An unknown id gives 0 and writes nothing.
        BGSequence sequence = get( id );
        if( sequence == null ) {
            return 0;
        }
        Date now = new Date();
        // Picks the date pattern whose change means a new period. NONE gives null, and null
        // disables resetting.
        String period = switch( sequence.getSequenceMode() ) {
            case DAY -> "yyyyMMdd";
            case MONTH -> "yyyyMM";
            case YEAR -> "yyyy";
            case NONE -> null;
        };
        // A reset happens when the last reset date and now format differently under the pattern.
        // For example, in DAY mode two different calendar days give two different "yyyyMMdd"
        // strings.
        boolean reset = period != null && !TimeUtils.format( sequence.getResetDate(), period ).equals( TimeUtils.format( now, period ) );
        // Example: a stored counter of 41 gives 42 within the same period, and 1 after a reset.
        long counter = (reset ? 0 : sequence.getCounter()) + 1;
        // The reset date moves to now only on a reset; otherwise the stored date is written back
        // unchanged.
        ServerUtils.update( con, "UPDATE bg_sequence SET counter=?, reset_date=? WHERE id=?", counter,
                            reset ? new Timestamp( now.getTime() ) : sequence.getResetDate(), id );
        return counter;
    }

    public int delete( int id ) throws SQLException {
        return ServerUtils.update( con, "DELETE FROM bg_sequence WHERE id=?", id );
    }

    private List<BGSequence> select( String query, Object param ) throws SQLException {
        List<BGSequence> result = new ArrayList<>();
        // The single param is bound as parameter 1. The result set and statement are both closed
        // when the loop ends.
        try( PreparedStatement ps = ServerUtils.prepare( con, query, param ); ResultSet rs = ps.executeQuery() ) {
            while( rs.next() ) {
                BGSequence sequence = new BGSequence();
                sequence.setId( rs.getInt( 1 ) );
                sequence.setTitle( rs.getString( 2 ) );
                sequence.setCounter( rs.getLong( 3 ) );
                // The mode and type text must be enum names. Unknown text makes valueOf throw
                // IllegalArgumentException, which aborts the whole read.
                sequence.setSequenceMode( BGSequenceMode.valueOf( rs.getString( 4 ) ) );
                sequence.setResetDate( rs.getTimestamp( 5 ) );
                sequence.setSequenceType( BGSequenceType.valueOf( rs.getString( 6 ) ) );
                result.add( sequence );
            }
        }
        return result;
    }
}
