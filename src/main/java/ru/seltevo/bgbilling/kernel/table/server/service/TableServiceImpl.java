package ru.seltevo.bgbilling.kernel.table.server.service;

import java.util.Arrays;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.table.common.service.TableService" )
public class TableServiceImpl
    extends AbstractService
    implements TableService {

    @Override
    public BGUTableData tableData( String name, BGUTableParams params ) throws BGException {
        BGTableInfoBase table;
        try {
            table = Class.forName( "ru.seltevo.bgbilling.kernel.table.server.table.Table" + name ).asSubclass( BGTableInfoBase.class )
                .getConstructor().newInstance();
        }
        catch( ReflectiveOperationException | ClassCastException e ) {
            throw new BGMessageException( "Нет таблицы " + name );
        }
        table.init( getConnection() );
        BGUTableData data = new BGUTableData();
        data.setColumns( Arrays.asList( table.getColumns() ) );
        try {
            data.setRows( table.getRows( params == null ? new BGUTableParams() : params, moduleId ) );
        }
        catch( BGException e ) {
            throw e;
        }
        catch( Exception e ) {
            logError( e );
            throw new BGException( "Ошибка сервера: " + e.getMessage() );
        }
        return data;
    }
}
