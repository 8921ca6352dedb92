package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Основа реализации веб-сервиса. Сервер создаёт экземпляр на каждый вызов и передаёт ему
 * пользователя, модуль и соединение с БД, которое закрывает после вызова.
 */
public abstract class AbstractService {

    protected int userId;
    protected int moduleId;
    private Connection connection;
    /** Справочники сервера через соединение этого вызова. */
    protected ServerContext context;

    /**
     * Must run before getConnection() or context are used. Until then the connection and context
     * are null.
     */
    public void init( int userId, int moduleId, Connection connection ) {
        this.userId = userId;
        this.moduleId = moduleId;
        this.connection = connection;
        // The context shares this call's connection and does not open its own.
        this.context = new ServerContext( connection );
    }

    protected Connection getConnection() {
        return connection;
    }

    protected void logError( Throwable e ) {
        // Written to standard error together with the stack trace.
        System.err.println( getClass().getName() + ": " + e );
        e.printStackTrace();
    }

    /**
     * Ошибка БД для клиента: записывается в журнал и уходит текстом.
     */
    protected BGException error( Exception e ) {
        logError( e );
        // Only the message reaches the client. The stack trace stays in the server log.
        return new BGException( "Ошибка БД: " + e.getMessage() );
    }
}
