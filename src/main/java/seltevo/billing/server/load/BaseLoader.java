package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * базовый класс для классов, обеспечивающих загрузку данных в БД.
 */
public abstract class BaseLoader extends BGLogger
{
    /**
     * These four fields are filled by init and must be set before the loader is used.
     */
    protected DefaultServerSetup setup;
    protected Source source;
    protected Calendar hour;
    protected int taskId;
    protected PreparedStatement psInsertLogData;
    protected LoadOut loadOut;
    /**
     * Nothing in this class changes the count; subclasses are expected to update it.
     */
    protected int recordCount;

    /**
     * инициализация загрузчика данных.
     * @param setup ссылка на setup файл
     * @param source объект источника данных
     * @param hour час, к которому привязаны данные в единицу информации, поставляемую источником
     * @param taskId id задачи на загрузку данных
     */
    public void init( DefaultServerSetup setup, Source source, Calendar hour, int taskId )
    {
        this.setup = setup;
        this.source = source;
        this.hour = hour;
        this.taskId = taskId;
    }

    /**
     * возвращает ссылку на setup файл.
     * @return setup файл
     */
    public DefaultServerSetup getSetup()
    {
        return setup;
    }

    /**
     * возвращает источник данных.
     * @return источник данных
     */
    public Source getSource()
    {
        return source;
    }

    /**
     * возвращает час, к которому привязаны загруженные данные.
     * @return час, к которому привязаны загруженные данные
     */
    public Calendar getHour()
    {
        return hour;
    }

    /**
     * возвращает id задачи на загрузку данных.
     * @return id задачи на загрузку данных
     */
    public int getTaskId()
    {
        return taskId;
    }

    /**
     * устанавливает объект для записи данных в БД.
     * @param loadOut объект для записи данных в БД
     */
    public void setLoadOut( LoadOut loadOut )
    {
        this.loadOut = loadOut;
    }

    /**
     * возвращает необходимый класс для создания объекта доступа к единице информации, поставляемой источником данных.
     * @param file файл, содержащий единицу информации, поставляемую источником
     * @return класс доступа к единице информации
     */
    public abstract ZipLoadIn getZipLoadIn( File file );

    /**
     * возвращает объект для записи данных в БД.
     * @return объект для записи данных в БД
     */
    public abstract DBLoadOut getDBLoadOut();

    /**
     * выполняет загрузку данных.
     * @param con соединение с БД
     * @param zipLoadIn класс доступа к единице информации, поставляемой источником
     * @throws Exception
     */
    public abstract void doLoad( Connection con, LoadIn zipLoadIn ) throws Exception;

    /**
     * возвращает количество загруженных записей.
     * @return количество загруженных записей
     */
    public int getRecordCount()
    {
        return recordCount;
    }

    /**
     * Завершает загрузку данных.
     */
    @Deprecated
    public void finishLoad( Connection con, boolean addProcessTask, long fileTime, long fileSize )
    {
        // The same flag is used both to close the load task and to add the processing task.
        finishLoad( con, addProcessTask, addProcessTask, fileTime, fileSize );
    }

    /**
     * loadOut must be set with setLoadOut before this call.
     */
    public void finishLoad( Connection con, boolean addProcessTask, boolean processTask, long fileTime, long fileSize )
    {
        // loadOut finishes first so that its getFileTime and getFileSize reflect the completed
        // load. A zero or negative fileTime or fileSize falls back to those values, which are 0 by
        // default.
        loadOut.finishLoad();
        if( fileTime <= 0 )
            fileTime = loadOut.getFileTime();
        if( fileSize <= 0 )
            fileSize = loadOut.getFileSize();
        loadOut.insertSourceData( con, fileSize, fileTime );
        // When addProcessTask is false the task_load row is not removed either; processTask only
        // decides whether a processing task is added.
        if( addProcessTask )
            loadOut.addProcessTask( con, processTask );
    }
}
