/*
 * Base for the tariff DAOs: update, list and get run parameterised SQL on a connection the caller
 * owns. Parameters are bound by set(), rows are mapped by Row callbacks, and SQLException is
 * turned into BGException. bean() builds a reflective mapper from column labels to setters, and
 * in() builds placeholders for IN lists; the subclasses add table-specific queries on top.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;

/**
 * Запросы с параметрами (?); Date и Calendar передаются датами SQL, ошибка БД - BGException.
 */
public class TariffDao {

    /**
     * Maps the current row; list calls it once per row in result order.
     */
    public interface Row<T> {
        T get( ResultSet rs ) throws SQLException;
    }

    /**
     * Never closed by the DAO; the connection's lifetime belongs to the caller.
     */
    protected final Connection con;

    public TariffDao( Connection con ) {
        this.con = con;
    }

    /**
     * Выполняет изменение; возвращает код добавленной записи, а если его нет - число строк.
     */
    public int update( String sql, Object... params ) throws BGException {
        // Generated keys are requested for every statement, so an INSERT returns its new id while
        // UPDATE or DELETE, which have no key, return the row count. Example: a DELETE hitting 3
        // rows returns 3.
        try( PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) ) {
            set( ps, params );
            int count = ps.executeUpdate();
            try( ResultSet rs = ps.getGeneratedKeys() ) {
                return rs.next() ? rs.getInt( 1 ) : count;
            }
        }
        catch( SQLException e ) {
            // Only the driver's message is carried into BGException.
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
    }

    public <T> List<T> list( String sql, Row<T> row, Object... params ) throws BGException {
        List<T> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( sql ) ) {
            set( ps, params );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    result.add( row.get( rs ) );
                }
            }
        }
        catch( SQLException e ) {
            throw new BGException( "Ошибка БД: " + e.getMessage() );
        }
        return result;
    }

    /**
     * Первая строка результата, либо null.
     */
    public <T> T get( String sql, Row<T> row, Object... params ) throws BGException {
        // The whole result is read, and only the first row is kept; an empty result gives null.
        List<T> list = list( sql, row, params );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Объект type из строки: значение столбца (по имени или псевдониму) - в одноимённое
     * свойство.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static <T> Row<T> bean( Class<T> type ) {
        // Needs a public no-argument constructor. Each public method named "set" plus the column
        // label, ignoring case, is invoked, so the label transferMode reaches setTransferMode.
        // Enums are read by name, Calendar and Date come from getDate, int and boolean are boxed
        // for getObject, and reflection errors surface as SQLException.
        return rs -> {
            try {
                T bean = type.getConstructor().newInstance();
                for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ ) {
                    for( Method method : type.getMethods() ) {
                        if( method.getName().equalsIgnoreCase( "set" + rs.getMetaData().getColumnLabel( i ) ) ) {
                            Class p = method.getParameterTypes()[0];
                            method.invoke( bean, p.isEnum() ? Enum.valueOf( p, rs.getString( i ) ) : p == Calendar.class ? TimeUtils.convertDateToCalendar( rs.getDate( i ) )
                                : p == Date.class ? rs.getDate( i ) : rs.getObject( i, (Class)(p == int.class ? Integer.class : p == boolean.class ? Boolean.class : p) ) );
                        }
                    }
                }
                return bean;
            }
            catch( ReflectiveOperationException e ) {
                throw new SQLException( e );
            }
        };
    }

    /**
     * Параметры для IN (...): "?,?,?".
     */
    public static String in( List<?> values ) {
        // An empty list yields an empty string; the caller must append the values to the
        // parameters in the same order.
        return String.join( ",", Collections.nCopies( values.size(), "?" ) );
    }

    private static void set( PreparedStatement ps, Object[] params ) throws SQLException {
        for( int i = 0; i < params.length; i++ ) {
            Object value = params[i] instanceof Calendar ? ((Calendar)params[i]).getTime() : params[i];
            // Parameters are bound 1-based. A Calendar becomes its Date, and any java.util.Date
            // that is not already java.sql.Date is rewrapped with the same milliseconds; other
            // values, null included, go to setObject as they are.
            ps.setObject( i + 1, value instanceof Date && !(value instanceof java.sql.Date) ? new java.sql.Date( ((Date)value).getTime() ) : value );
        }
    }
}
