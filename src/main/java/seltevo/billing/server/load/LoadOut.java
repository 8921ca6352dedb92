/*
 * Base class for writers that put one source unit's records into the database and write that
 * unit's bookkeeping rows. Subclasses implement addRecord and may override the empty finishLoad
 * and prepareInsert hooks and the file time and size getters. BaseLoader.finishLoad calls
 * finishLoad, then insertSourceData, then addProcessTask when asked. Both write methods key their
 * rows on the loader's hour, source id and partner id, and wrap any failure in
 * IllegalStateException.
 */
package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.TimeUtils;

/**
 * базовый класс для классов, записывающих данные в БД.
 */
public abstract class LoadOut extends BGLogger
{
    protected BaseLoader loader;
    protected DefaultServerSetup setup;

    /**
     * конструктор.
     * @param loader объект загрузчика данных
     */
    public LoadOut( BaseLoader loader )
    {
        this.loader = loader;
        // The setup is copied from the loader at construction, so BaseLoader.init must have run
        // first or this field stays null.
        setup = loader.getSetup();
    }

    /**
     * добавляет данные для записи в БД.
     * @param record обрабатываемые данные
     */
    public abstract void addRecord( Object record );

    /**
     * завершает изменение БД.
     */
    public void finishLoad()
    {
    }

    /**
     * подготавливает запросы.
     * @param con соединение с БД
     */
    public void prepareInsert( Connection con )
    {
    }

    public long getFileTime()
    {
        // Zero means no value here: BaseLoader.finishLoad falls back to these getters only when
        // its own time or size is not positive, so overriding them supplies file data the loader
        // lacks.
        return 0;
    }

    public long getFileSize()
    {
        return 0;
    }

    /**
     * заносит данные о загруженном файле в БД.
     * @param con соединение с БД
     * @param size размер файла
     * @param lm время изменения файла
     */
    public void insertSourceData( Connection con, long size, long lm )
    {
        try
        {
            // One table per month of the loader's hour, created on first use by the next
            // statement.
            String tableName = "source_data_" + TimeUtils.format( loader.getHour(), "yyyyMM" );

            String query = "CREATE TABLE IF NOT EXISTS " + tableName + " ( source_id int(10) unsigned NOT NULL default '0', "
                    + "dt datetime NOT NULL default '0000-00-00 00:00:00', "
                    + "size bigint(20) NOT NULL default '0', "
                    + "modtime bigint(20) NOT NULL default '0', "
                    + "process tinyint(4) NOT NULL default '0', KEY source_id (source_id,dt) )";
            Statement st = con.createStatement();
            st.execute( query );
            st.close();

            // Minutes and seconds are replaced with zeros, so an hour of 14:37:12 is stored as
            // that day's 14:00:00 and all writes within the hour hit one row.
            String dateTime = TimeUtils.format( loader.getHour(), "yyyy'-'MM'-'dd HH':00:00'" );

            query = "UPDATE " + tableName + " SET size=?, modtime=? WHERE source_id=? AND dt=?";
            PreparedStatement psUpdateSourceData = con.prepareStatement( query );

            psUpdateSourceData.setLong( 1, size );
            psUpdateSourceData.setLong( 2, lm );
            psUpdateSourceData.setInt( 3, loader.getSource().getId() );
            psUpdateSourceData.setString( 4, dateTime );
            // Update first and insert only when no row matched, so each source and hour keeps a
            // single row. The update leaves the process column untouched, and an inserted row
            // starts it at 0.
            if( psUpdateSourceData.executeUpdate() == 0 )
            {
                query = "INSERT INTO " + tableName + " ( source_id, dt, size, modtime ) VALUES ( ?, ?, ?, ? )";
                PreparedStatement psInsertSourceData = con.prepareStatement( query );

                psInsertSourceData.setInt( 1, loader.getSource().getId() );
                psInsertSourceData.setString( 2, dateTime );
                psInsertSourceData.setLong( 3, size );
                psInsertSourceData.setLong( 4, lm );
                psInsertSourceData.executeUpdate();
                psInsertSourceData.close();
            }
            psUpdateSourceData.close();
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * создает данные для процедуры обработки загруженных данных.
     * @param con соединение с БД
     */
    @Deprecated
    public void addProcessTask( Connection con )
    {
        addProcessTask( con, true );
    }

    /**
     * удаляет задачу на загрузку и, при необходимости, создает задачу на обработку загруженных данных.
     * @param con соединение с БД
     * @param addProcessTask TRUE - создать задачу на обработку
     */
    public void addProcessTask( Connection con, boolean addProcessTask )
    {
        try
        {
            String dateTime = TimeUtils.format( loader.getHour(), "yyyy'-'MM'-'dd HH':00:00'" );

            // Besides this task, any load task whose count has fallen to zero or below is removed
            // too.
            String query = "DELETE FROM task_load WHERE id=? OR count<=0";
            PreparedStatement psDeleteTaskLoad = con.prepareStatement( query );
            psDeleteTaskLoad.setInt( 1, loader.getTaskId() );
            psDeleteTaskLoad.executeUpdate();
            psDeleteTaskLoad.close();

            if( addProcessTask )
            {
                // Deleting before inserting keeps at most one processing task per partner, hour
                // and source, with the source id stored in param.
                query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";
                PreparedStatement psDeleteTaskProccess = con.prepareStatement( query );
                psDeleteTaskProccess.setInt( 1, loader.getSource().getMid() );
                psDeleteTaskProccess.setString( 2, dateTime );
                psDeleteTaskProccess.setInt( 3, loader.getSource().getId() );
                psDeleteTaskProccess.executeUpdate();
                psDeleteTaskProccess.close();

                query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
                PreparedStatement psInsertTaskProccess = con.prepareStatement( query );
                psInsertTaskProccess.setInt( 1, loader.getSource().getMid() );
                psInsertTaskProccess.setString( 2, dateTime );
                psInsertTaskProccess.setInt( 3, loader.getSource().getId() );
                psInsertTaskProccess.executeUpdate();
                psInsertTaskProccess.close();
            }
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }
}
