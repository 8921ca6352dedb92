/*
 * Holds the connection of one service call and builds directories over it on request. Only tariff
 * groups are supported; any other type fails with a BGException naming that type.
 */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;

/**
 * Контекст вызова сервиса на сервере: справочники, загружаемые через соединение вызова.
 */
public class ServerContext {

    private final Connection con;

    public ServerContext( Connection con ) {
        this.con = con;
    }

    /**
     * Справочник элементов класса type модуля mid; есть справочник групп тарифов.
     */
    @SuppressWarnings( "unchecked" )
    public <T> Directory<T> getDirectory( Class<T> type, int mid ) throws BGException, SQLException {
        if( type != TariffGroup.class ) {
            throw new BGException( "Нет справочника " + type.getSimpleName() );
        }
        // Every group from list is reloaded by id through get, so the directory holds the objects
        // get returns, at the cost of one query per group.
        TariffGroupDao dao = new TariffGroupDao( con );
        List<TariffGroup> groups = new ArrayList<>();
        for( TariffGroup group : dao.list() ) {
            groups.add( dao.get( group.getId() ) );
        }
        // The unchecked cast matches because type was checked to be TariffGroup above.
        return new Directory<>( (List<T>)groups );
    }
}
