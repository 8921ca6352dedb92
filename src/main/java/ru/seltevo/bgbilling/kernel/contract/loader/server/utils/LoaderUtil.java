package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;

import org.json.JSONObject;

/**
 * Серверная утилита загрузчика договоров; её имя класса передаёт клиент.
 */
public interface LoaderUtil {

    /**
     * Выполняет работу над данными data (может быть null) с настройками config; возвращает текст
     * результата.
     */
    public String doUtil( Connection con, int userId, String data, JSONObject config ) throws Exception;
}
