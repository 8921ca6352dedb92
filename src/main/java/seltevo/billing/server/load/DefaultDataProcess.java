package seltevo.billing.server.load;

import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * базовый класс классов, запускаемых с помощью команд обработки данных.
 */
public abstract class DefaultDataProcess extends BGLogger
{
    /**
     * These formatters belong to each object and SimpleDateFormat keeps internal state, so one
     * object must not be used from several threads at once.
     */
    protected SimpleDateFormat format = new SimpleDateFormat( "yyyyMM" );
    protected SimpleDateFormat YYYYMMDD = new SimpleDateFormat( "yyyyMMdd" );
    protected SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
    /**
     * Minutes and seconds are literal zeros, so every time within one hour formats to the same
     * text.
     */
    protected SimpleDateFormat hourFormat = new SimpleDateFormat( "dd-MM-yyyy HH:00:00" );

    protected Setup setup;
    protected ContractUtils _cu;
    protected Connection con;

    /**
     * создает объект, отвечающий за исходную информацию для загрузчика.
     * @param setup ссылка на setup файл
     * @param source источник данных
     * @param hour час, к которому привязаны данные в единицу информации, поставляемую источником
     * @param con соединение с БД
     * @return объект со всей исходной информацией для обработки
     */
    public abstract DBProcessIn getDBProcessIn( Setup setup, Source source, Calendar hour, Connection con );

    /**
     * обрабатывает данные.
     * @param processIn данные для обработки
     * @param con соединение с БД
     */
    public abstract void proccess( ProcessIn processIn, Connection con );

    /**
     * удаляет сообщения об ошибках от данного источника, где дата и час принятия информации совпадают с данным.
     * @param con соединение с БД
     * @param dt дата принятия единицы информации от источника
     * @param hh час, к которому привязаны данные в единицу информации, поставляемую источником
     * @param mid id партнера, которому принадлежит источник
     * @param sourceId id источника
     * @throws SQLException
     */
    protected void clearErrorLog( Connection con, Date dt, int hh, int mid, int sourceId ) throws SQLException
    {
        // имя таблицы для сообщений
        String tableName = "data_log_error_" + format.format( dt );
        // если таблица существует
        if( ServerUtils.tableExists( con, tableName ) )
        {
            // формируем запрос на удаление записей
            String query = "DELETE FROM " + tableName + " WHERE dt=? AND hh=? AND mid=? ";
            // если в таблице существует колонка с id источника
            if( ServerUtils.columnExist( con, tableName, "source_id" ) )
                query = query + " AND source_id=" + sourceId;
            // The table is monthly: a date in month 03 of year 2024 uses data_log_error_202403. If
            // the source_id column is missing, rows of every source with this dt, hh and mid are
            // deleted.
            try( PreparedStatement psDeleteError = con.prepareStatement( query ) )
            {
                // заполняем параметры запроса
                psDeleteError.setDate( 1, dt );
                psDeleteError.setInt( 2, hh );
                psDeleteError.setInt( 3, mid );
                // удаляем записи
                psDeleteError.executeUpdate();
            }
        }
    }

    /**
     * создает запрос на вставку сообщений об ошибках для данного источника.
     * @param con соединение с БД
     * @param dt дата принятия единицы информации от источника
     * @param hh час, к которому привязаны данные в единицу информации, поставляемую источником
     * @param mid id партнера, которому принадлежит источник
     * @param sourceId id источника
     * @return объект для выполнения запросов на вставку сообщений об ошибках
     * @throws SQLException
     */
    protected PreparedStatement getInsertErrorLog( Connection con, Date dt, int hh, int mid, int sourceId ) throws SQLException
    {
        // имя  таблицы для сообщений
        String tableName = "data_log_error_" + format.format( dt );
        // Both the table and the source_id column are created when missing, so the insert below
        // always finds its columns.
        String query = null;
        if( !ServerUtils.tableExists( con, tableName ) )
        {
            // создаем запрос на создание таблицы
            query = "CREATE TABLE IF NOT EXISTS " + tableName +
                    "( id int(11) NOT NULL auto_increment, dt date NOT NULL default '0000-00-00', hh tinyint(4) NOT NULL default 0, mid int(11) NOT NULL default 0, " +
                    "source_id int(11) NOT NULL default 0, msg_title varchar(100) NOT NULL default '', msg_data text NOT NULL, PRIMARY KEY (id), KEY mid_dt_hh_source (mid,dt,hh,source_id) )";
            Statement st = con.createStatement();
            st.executeUpdate( query );
            st.close();
        }
        if( !ServerUtils.columnExist( con, tableName, "source_id" ) )
        {
            // создаем запрос на добавление колонки source_id
            Statement st = con.createStatement();
            st.executeUpdate( "ALTER TABLE " + tableName + " ADD source_id int(11) NOT NULL default 0" );
            // The added column holds the default 0 for every older row, so this deletes all rows
            // that existed before the column was added.
            st.executeUpdate( "DELETE FROM " + tableName + " WHERE source_id=0" );
            st.close();
        }
        // создаем запрос на вставку сообщения об ошибке
        query = "INSERT INTO " + tableName + " (dt, hh, mid, msg_title, msg_data, source_id) VALUES ( ?, ?, ?, ?, ?, ? )";
        PreparedStatement psInsertError = con.prepareStatement( query );
        // заполняем часть параметров
        psInsertError.setDate( 1, dt );
        psInsertError.setInt( 2, hh );
        psInsertError.setInt( 3, mid );
        // Parameters 4 (msg_title) and 5 (msg_data) are left for the caller to set before each
        // execute; the caller closes the statement.
        psInsertError.setInt( 6, sourceId );
        return psInsertError;
    }

    /**
     * обновляет в БД состояние обработки единицы информации, поставленной от источника.
     * @param time дата/время принятия единицы информации
     * @param source id источника
     * @param con соединение с БД
     * @throws SQLException
     */
    protected void markProcessed( Timestamp time, int source, Connection con ) throws SQLException
    {
        // формируем имя таблицы
        String tableName = "source_data_" + format.format( time );
        // если таблица существует
        if( ServerUtils.tableExists( con, tableName ) )
        {
            // формируем запрос на обновление записи
            String query = "UPDATE " + tableName + " SET process=process | 1 WHERE dt=? AND source_id=?";
            // Bit 1 of process is set while other bits are kept. When the monthly table is
            // missing, nothing is recorded.
            PreparedStatement ps = con.prepareStatement( query );
            // заполняем параметры запроса
            ps.setTimestamp( 1, time );
            ps.setInt( 2, source );
            // и пытаемся выполнить запрос
            // если записи небыли обновлены
            if( ps.executeUpdate() == 0 )
            {
                // завершаем предыдущий запрос
                ps.close();
                // формируем новый запрос на вставку записи
                query = "INSERT INTO " + tableName + " ( source_id, dt, process ) VALUES ( ?, ?, 1 )";
                // No row matched, so one is inserted with process already marked; a repeated call
                // then updates this row.
                ps = con.prepareStatement( query );
                // заполняем параметры запроса
                ps.setInt( 1, source );
                ps.setTimestamp( 2, time );
                // и выполняем запрос
                ps.executeUpdate();
            }
            // Closes whichever statement is current, the update or the insert.
            ps.close();
        }
    }
}
