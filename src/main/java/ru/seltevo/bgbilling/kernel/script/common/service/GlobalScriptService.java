package ru.seltevo.bgbilling.kernel.script.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;

/**
 * Глобальные скрипты.
 */
@WebService
public interface GlobalScriptService {

    /**
     * Each entry's className must resolve to a GlobalScript implementation, or running it fails.
     */
    public List<GlobalScriptLink> getGlobalScriptLinkList() throws BGException;

    /**
     * Добавляет скрипт (код 0) или изменяет его.
     */
    public void updateGlobalScriptLink( GlobalScriptLink link ) throws BGException;

    /**
     * A scheduler task that still refers to a deleted code fails with "script not found".
     */
    public void deleteGlobalScriptLink( int id ) throws BGException;

    /**
     * Выполняет скрипт сейчас; возвращает его вывод, а при ошибке - вывод и текст ошибки.
     */
    public String executeGlobalScript( int id ) throws BGException;

    /**
     * Интерфейс, который реализует класс скрипта.
     */
    public String getInterfaceName();

    /**
     * Класс, от которого наследуется класс скрипта.
     */
    public String getSuperclassName();
}
