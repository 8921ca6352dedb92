package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.sql.Connection;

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
}
