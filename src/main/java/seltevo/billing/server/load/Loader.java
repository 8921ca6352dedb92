package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Выполняет загрузку данных.
 */
public class Loader extends Thread
{
    /**
     * Set to true by run only when the file was handed over for loading.
     */
    protected boolean load = false;
    private long time = 0;
    protected int taskId = 0;
    protected FileInfo fileInfo;
    protected String tempDirPath;
    protected Source source;
    private long recordCount = 0;

    protected BGLogger logger = null;

    /**
     * конструктор.
     * @param taskId id задачи на загрузку данных
     * @param source источник данных
     * @param fileInfo исходные данные о загружаемом файле
     * @param tempDirPath путь к временной директории для хранения загруженных данных
     */
    public Loader( int taskId, Source source, FileInfo fileInfo, String tempDirPath )
    {
        // Start time is taken at construction; setTaskStartTime can replace it later.
        time = System.currentTimeMillis();
        this.taskId = taskId;
        this.source = source;
        this.fileInfo = fileInfo;
        this.tempDirPath = tempDirPath;
        logger = new BGLogger( this.getClass() );
        // The thread starts inside this constructor, so run can begin before a subclass
        // constructor finishes; subclasses must not rely on fields they assign after super(...).
        this.start();
    }

    /**
     * возвращает количество загруженных записей.
     * @return количество загруженных записей
     */
    public long getRecordCount()
    {
        return recordCount;
    }

    /**
     * увеличивает количество загруженных записей.
     */
    public void incrementRecordCount()
    {
        recordCount++;
    }

    /**
     * устанавливает таймштамп начала загрузки данных.
     * @param time таймштамп начала загрузки данных
     */
    public void setTaskStartTime( long time )
    {
        this.time = time;
    }

    /**
     * возвращает таймштамп начала загрузки данных.
     * @return таймштамп начала загрузки данных
     */
    public long getTaskStartTime()
    {
        return time;
    }

    /**
     * возвращает TRUE если проводилась загрузка данных.
     * @return TRUE проводилась загрузка данных
     */
    public boolean isLoad()
    {
        return load;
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
     * возвращает исходные данные о загружаемом файле.
     * @return исходные данные о загружаемом файле
     */
    public FileInfo getFileInfo()
    {
        return fileInfo;
    }

    /**
     * возвращает id источника данных.
     * @return id источника данных
     */
    public int getSourceId()
    {
        // source must not be null here.
        return source.getId();
    }

    /**
     * возвращает название источника данных.
     * @return название источника данных
     */
    public String getSourceTitle()
    {
        return source.getTitle();
    }

    /**
     * возвращает id выполняемой задачи.
     * @return id выполняемой задачи
     */
    public int getTaskId()
    {
        return taskId;
    }

    /**
     * возвращает TRUE если есть необходимость загрузки файла.
     * @return TRUE если есть необходимость загрузки файла
     */
    public boolean needLoadFile()
    {
        // Without file information nothing is loaded.
        if( fileInfo != null )
            return fileInfo.needLoadFile();
        return false;
    }
}
