package ru.seltevo.bgbilling.kernel.event.publish.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.publish.common.bean.MQServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Серверы MQ, в которые публикуются события.
 */
@WebService
public interface MQServerService {

    /**
     * Серверы по названию; page null - все.
     */
    public SearchResult<MQServer> searchMQServerList( Page page ) throws BGException;

    /**
     * Добавляет сервер (код 0) или изменяет его.
     */
    public void updateMQServer( MQServer mqServer ) throws BGException;

    /**
     * Deletes the server with this code. An unknown code deletes nothing and raises no error.
     */
    public void deleteMQServer( int id ) throws BGException;
}
