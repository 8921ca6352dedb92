package seltevo.billing.server.load;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * базовый класс для классов доступа к единице информации, поставляемой источником данных.
 */
public abstract class LoadIn extends BGLogger
{
    protected BaseLoader loader;

    /**
     * конструктор.
     * @param loader объект загрузчика данных
     */
    public LoadIn( BaseLoader loader )
    {
        // finishLoad does nothing here; subclasses override it when the unit of data needs closing
        // after reading.
        this.loader = loader;
    }

    /**
     * передает обрабатываемую запись для класса, записывающего данные в БД.
     * @return обрабатываемая запись
     */
    public abstract Object getRecord();

    /**
     * завершает обработку данных в единице информации поставляемой источников.
     */
    public void finishLoad()
    {
    }
}
