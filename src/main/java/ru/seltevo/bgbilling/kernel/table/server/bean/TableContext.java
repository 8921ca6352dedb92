package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

/**
 * Контекст таблицы-источника на сервере: соединение с БД и пользователь запроса.
 */
public class TableContext {

    private final Connection connection;
    private final int userId;

    public TableContext( Connection connection, int userId ) {
        this.connection = connection;
        this.userId = userId;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Реализация веб-сервиса type (X из ...common.service - XImpl из ...server.service) модуля
     * moduleId с этим соединением и пользователем.
     */
    public <T> T getService( Class<T> type, int moduleId ) throws ReflectiveOperationException {
        // For example, ...kernel.table.common.service.TableService becomes
        // ...kernel.table.server.service.TableServiceImpl.
        String impl = type.getName().replace( ".common.service.", ".server.service." ) + "Impl";
        AbstractService service = Class.forName( impl ).asSubclass( AbstractService.class ).getConstructor().newInstance();
        // Each call creates a new instance bound to this connection and user. If that class does
        // not implement type, the cast throws ClassCastException.
        service.init( userId, moduleId, connection );
        return type.cast( service );
    }
}
