/*
 * Serves TableService by finding the table class from the requested name, creating it through its
 * no-argument constructor and giving it a context built from this service's connection and user.
 * It then asks the table for rows and, only after that, reads the table's columns and page into
 * one BGUTableData. A name that cannot be resolved, and any failure while building rows, reach the
 * client as a BGException.
 */
package ru.seltevo.bgbilling.kernel.table.server.service;

import java.util.Arrays;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.bgbilling.kernel.table.server.bean.BGTableInfoBase;
import ru.seltevo.bgbilling.kernel.table.server.bean.TableContext;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.table.common.service.TableService" )
public class TableServiceImpl
    extends AbstractService
    implements TableService {

    /** Пакет классов таблиц-источников. */
    private static final String TABLE_PACKAGE = "ru.seltevo.bgbilling.kernel.table.server.table.";

    @Override
    public BGUTableData tableData( String name, BGUTableParams params ) throws BGException {
        BGTableInfoBase table;
        try {
            // For example, the name "DirectoryContractObjectAttr" loads
            // TableDirectoryContractObjectAttr from TABLE_PACKAGE. A missing class, a failing
            // constructor or a class that does not extend BGTableInfoBase all report the table as
            // unknown.
            table = Class.forName( TABLE_PACKAGE + "Table" + name ).asSubclass( BGTableInfoBase.class ).getConstructor().newInstance();
        }
        catch( ReflectiveOperationException | ClassCastException e ) {
            throw new BGException( "Неизвестная таблица: " + name );
        }
        // init must run before getRows, because tables reach the connection through getContext().
        table.init( new TableContext( getConnection(), userId ) );
        BGUTableData data = new BGUTableData();
        try {
            // A null params is replaced by an empty one, so a table never receives null.
            data.setRows( table.getRows( params != null ? params : new BGUTableParams(), moduleId ) );
        }
        catch( BGException e ) {
            // A table's own BGException goes to the client unchanged. Any other exception is
            // logged and then reported with its message.
            throw e;
        }
        catch( Exception e ) {
            logError( e );
            throw new BGException( "Ошибка сервера: " + e.getMessage() );
        }
        // These are read after getRows, because a table may set its page while building rows.
        data.setColumns( Arrays.asList( table.getColumns() ) );
        data.setPage( table.getPage() );
        return data;
    }
}
