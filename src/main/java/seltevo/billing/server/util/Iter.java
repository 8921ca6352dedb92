package seltevo.billing.server.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Итерация по строкам ResultSet без загрузки всего результата в память.
 */
public class Iter {

    public interface LoadFromRS<T> {
        T getFromRS( ResultSet rs ) throws SQLException;
    }

    /**
     * Перебирает строки rs, превращая каждую в объект через loader. По окончании строк закрывает
     * rs и statement.
     */
    public static class ResultSetIterator<T> implements Iterable<T>, Iterator<T> {

        private final ResultSet rs;
        private final LoadFromRS<T> loader;
        private final Statement statement;
        private Boolean hasNext;

        public ResultSetIterator( ResultSet rs, LoadFromRS<T> loader, Statement statement ) {
            this.rs = rs;
            this.loader = loader;
            this.statement = statement;
        }

        @Override
        public Iterator<T> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            if( hasNext == null ) {
                try {
                    hasNext = rs.next();
                    if( !hasNext ) {
                        rs.close();
                        statement.close();
                    }
                }
                catch( SQLException e ) {
                    throw new IllegalStateException( e );
                }
            }
            return hasNext;
        }

        @Override
        public T next() {
            if( !hasNext() ) {
                throw new NoSuchElementException();
            }
            hasNext = null;
            try {
                return loader.getFromRS( rs );
            }
            catch( SQLException e ) {
                throw new IllegalStateException( e );
            }
        }
    }
}
