package seltevo.billing.server.load;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * базовый класс для классов доступа к данным, подлежащим обработке.
 */
public abstract class ProcessIn extends BGLogger
{
    /**
     * возвращает очередную запись для обработки, null - записей больше нет.
     */
    public abstract Object getRecord();

    /**
     * завершает чтение данных.
     */
    public void finishProcess()
    {
    }
}
