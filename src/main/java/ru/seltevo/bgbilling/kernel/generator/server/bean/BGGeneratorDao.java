package ru.seltevo.bgbilling.kernel.generator.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.server.util.ServerUtils;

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
        return select( SELECT + " WHERE type=? ORDER BY title, id", type.name() );
    }

    public BGGenerator get( int id ) throws SQLException {
        List<BGGenerator> result = select( SELECT + " WHERE id=?", id );
        return result.isEmpty() ? null : result.get( 0 );
    }

    /**
     * Сохраняет генератор; новому (id 0) ставит полученный код.
     */
    public void update( BGGenerator generator ) throws SQLException {
        if( generator.getId() > 0 ) {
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
                generator.setGeneratorType( BGGeneratorType.valueOf( rs.getString( 5 ) ) );
                result.add( generator );
            }
        }
        return result;
    }
}
