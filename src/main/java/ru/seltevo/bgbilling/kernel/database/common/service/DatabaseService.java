package ru.seltevo.bgbilling.kernel.database.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Просмотр таблиц базы данных биллинга: список, состояние, записи, удаление.
 * Строки передаются как JSON-тексты.
 */
@WebService
public interface DatabaseService {

    /**
     * Фильтр по модулям: JSON {id, title}; первым идёт {id: 0, "Все"}, затем экземпляры модулей.
     */
    public List<String> getModulePluginList() throws BGException;

    /**
     * Страница таблиц текущей базы как JSON {name, subsystem, size} (size - в Мб).
     *
     * @param mid экземпляр модуля (таблицы с окончанием "_mid"), 0 - все таблицы
     * @param mask REGEXP названия таблицы, пустая - любое название
     * @param sort сортировка: по элементу на столбец - код name, subsystem или size, за ним может
     *            стоять asc или desc ("size desc"); пустая - по названию
     * @param page страница (pageIndex с 1, pageSize 0 - все); в ответе - с числом записей
     */
    public SearchResult<String> searchTableNames( int mid, String mask, String[] sort, Page page ) throws BGException;

    /**
     * Состояние таблицы как JSON {name, value}: столбцы information_schema.TABLES, TABLE_ROWS -
     * точное число записей.
     */
    public List<String> getTableInfo( String table ) throws BGException;

    /**
     * Запись таблицы со смещением offset (с 0) как JSON {name, value} по столбцам; нет записи -
     * пустой список.
     */
    public List<String> getTableDataRecord( String table, int offset ) throws BGException;

    /**
     * Названия столбцов таблицы по порядку.
     */
    public List<String> getTableDataHeaders( String table ) throws BGException;

    /**
     * Страница записей таблицы как JSON-объекты с ключами - названиями столбцов.
     */
    public List<String> getTableData( String table, Page page ) throws BGException;

    /**
     * Удаляет таблицы.
     */
    public void dropTables( List<String> tables ) throws BGException;
}
