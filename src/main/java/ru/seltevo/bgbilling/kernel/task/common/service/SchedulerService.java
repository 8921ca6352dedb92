package ru.seltevo.bgbilling.kernel.task.common.service;

import java.util.List;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Планировщик заданий: задания, задачи модулей, которые они выполняют, и журнал запусков.
 * Записи журнала приходят только внутри SearchResult, поэтому их класс указан явно.
 */
@WebService
@XmlSeeAlso( SchedulerTaskLog.class )
public interface SchedulerService {

    /**
     * Задания с их задачами; status null - в любом состоянии.
     */
    public List<LightweightTaskData> getSchedulerTasks( TaskStatus status ) throws BGException;

    /**
     * Добавляет задание (код 0) или изменяет его вместе со списком задач; возвращает код задания.
     */
    public int updateTask( LightweightTaskData task ) throws BGException;

    /**
     * Deletes the task id. The panel calls it only for the selected row after the user confirms,
     * then reloads the list.
     */
    public void deleteTask( int id ) throws BGException;

    /**
     * Журнал запусков задания taskId (-1 - всех заданий), начатых в период period, страница page.
     */
    public SearchResult<SchedulerTaskLog> getTaskLog( int taskId, Period period, Page page ) throws BGException;

    /**
     * Ядро (ключ "0") и экземпляры модулей (ключ - код модуля), задачи которых можно выполнять.
     */
    public List<KeyValue> getModuleList() throws BGException;

    /**
     * Задачи модуля: ключ - класс задачи, значение - её название; moduleKey - код модуля или
     * "p&lt;код&gt;" для плагина.
     */
    public List<KeyValue> getAvailableSchedulerTasks( String moduleKey ) throws BGException;

    /**
     * Параметры задачи className: JSON-массив [{key, defaultValue, title}]; null - пустой массив.
     */
    public String getTaskParameters( String className ) throws BGException;
}
