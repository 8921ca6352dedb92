package ru.seltevo.bgbilling.kernel.script.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты поведения (наборы обработчиков событий, назначаемые договорам) и их обработчики;
 * обработчики скрипта 0 - глобальные.
 */
@WebService
public interface EventScriptService {

    /**
     * Скрипты поведения по названию.
     */
    public List<IdTitle> getScriptList() throws BGException;

    /**
     * Добавляет скрипт (код 0) или переименовывает его; возвращает код скрипта.
     */
    public int updateScript( int id, String title ) throws BGException;

    /**
     * Удаляет скрипт вместе с его обработчиками.
     */
    public void deleteScript( int id ) throws BGException;

    /**
     * Типы событий, на которые можно назначить обработчик.
     *
     * @param contractEvents 1 - только события, затрагивающие договоры (для скриптов, назначаемых договорам), 0 - все
     * @param withModules вместе с событиями экземпляров модулей
     */
    public List<EventType> getEventTypeList( int contractEvents, boolean withModules ) throws BGException;

    /**
     * Обработчики скрипта; 0 - глобальные обработчики.
     */
    public List<EventScriptLink> getEventScriptLinkList( int scriptId ) throws BGException;

    /**
     * Добавляет обработчик (код 0) или изменяет его.
     */
    public void updateEventScriptLink( EventScriptLink link ) throws BGException;

    /**
     * Removes one handler by its code. The script and its other handlers remain.
     */
    public void deleteEventScriptLink( int id ) throws BGException;

    /**
     * Интерфейс, который реализует класс обработчика.
     */
    public String getInterfaceName();

    /**
     * Класс, от которого наследуется класс обработчика.
     */
    public String getSuperclassName();
}
