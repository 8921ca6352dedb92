package ru.seltevo.bgbilling.kernel.event.publish.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQEvent;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Правила публикации событий в MQ.
 */
@WebService
public interface MQEventService {

    /**
     * Правила по названию; page null - все.
     */
    public SearchResult<MQEvent> searchMQEventList( Page page ) throws BGException;

    /**
     * Добавляет правило (код 0) или изменяет его.
     */
    public void updateMQEvent( MQEvent mqEvent ) throws BGException;

    /**
     * Deletes the rule with this code. An unknown code deletes nothing and raises no error.
     */
    public void deleteMQEvent( int id ) throws BGException;
}
