package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * данные для обработки из БД: записи - строки запроса (Object[] значений колонок).
 */
public class DBProcessIn extends ProcessIn
{
    protected PreparedStatement ps;
    protected ResultSet rs;

    /**
     * @param con соединение с БД
     * @param query запрос выборки
     * @param params значения параметров запроса по порядку
     */
    public DBProcessIn( Connection con, String query, Object... params )
    {
        try
        {
            // The query runs in the constructor. A failure there is rethrown unchecked.
            ps = con.prepareStatement( query );
            // Parameters are bound by position, in the order of the ? in the query.
            for( int i = 0; i < params.length; i++ )
                ps.setObject( i + 1, params[i] );
            rs = ps.executeQuery();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * возвращает очередную строку, null - строк больше нет (запрос при этом закрывается).
     */
    @Override
    public Object getRecord()
    {
        try
        {
            // The end of the rows closes the statement, and rs with it.
            if( !rs.next() )
            {
                finishProcess();
                return null;
            }
            // Each row is an Object[] holding the columns in select order.
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for( int i = 0; i < row.length; i++ )
                row[i] = rs.getObject( i + 1 );
            return row;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    @Override
    public void finishProcess()
    {
        try
        {
            // Closing the statement also closes rs. Errors here are logged, not thrown.
            ps.close();
        }
        catch( SQLException e )
        {
            logError( e );
        }
    }
}
