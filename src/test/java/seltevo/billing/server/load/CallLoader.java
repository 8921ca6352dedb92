/*
 * Copies each record of a zipped source file into load_test together with the source id, counting
 * the records as it goes.
 */
package seltevo.billing.server.load;

import java.io.File;
import java.sql.Connection;

/**
 * Загрузчик модуля из README: строки архива источника - в таблицу load_test.
 */
public class CallLoader extends BaseLoader
{
    @Override
    public ZipLoadIn getZipLoadIn( File file )
    {
        return new ZipLoadIn( this, file );
    }

    @Override
    public DBLoadOut getDBLoadOut()
    {
        return new DBLoadOut( this, "INSERT INTO load_test (source_id, line) VALUES (?, ?)" );
    }

    @Override
    public void doLoad( Connection con, LoadIn in ) throws Exception
    {
        loadOut.prepareInsert( con );
        // Each record read raises recordCount; the loop ends at the first null record, and then
        // the input is finished.
        for( Object line; (line = in.getRecord()) != null; recordCount++ )
            loadOut.addRecord( new Object[] { source.getId(), line } );
        in.finishLoad();
    }
}
