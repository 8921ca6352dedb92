package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * записывает записи загрузчика в БД запросом с параметрами, пачками.
 */
public class DBLoadOut extends LoadOut
{
    /**
     * Rows are sent to the database every 1000 records. The rest are sent by finishLoad.
     */
    private static final int BATCH_SIZE = 1000;

    protected String query;
    protected PreparedStatement ps;
    private int batch = 0;

    /**
     * @param loader объект загрузчика данных
     * @param query запрос записи, например INSERT с параметрами ?
     */
    public DBLoadOut( BaseLoader loader, String query )
    {
        super( loader );
        this.query = query;
    }

    @Override
    public void prepareInsert( Connection con )
    {
        try
        {
            // Must run before addRecord, which uses ps.
            ps = con.prepareStatement( query );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * добавляет запись.
     * @param record Object[] - значения параметров запроса по порядку
     */
    @Override
    public void addRecord( Object record )
    {
        Object[] values = (Object[])record;
        try
        {
            // Values are bound by position. The array length must match the number of ? in the
            // query.
            for( int i = 0; i < values.length; i++ )
                ps.setObject( i + 1, values[i] );
            ps.addBatch();
            // Counts rows added since the last executeBatch.
            if( ++batch >= BATCH_SIZE )
            {
                ps.executeBatch();
                batch = 0;
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * записывает оставшиеся записи и закрывает запрос.
     */
    @Override
    public void finishLoad()
    {
        // ps is null if prepareInsert never ran or finishLoad already ran, so calling this again
        // does nothing.
        if( ps == null )
            return;
        try
        {
            // Sends the rows left below BATCH_SIZE.
            ps.executeBatch();
            ps.close();
            ps = null;
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
