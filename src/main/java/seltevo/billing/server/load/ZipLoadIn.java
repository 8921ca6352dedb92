package seltevo.billing.server.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * доступ к zip-архиву источника: записи - строки (UTF-8) файлов архива по порядку.
 */
public class ZipLoadIn extends LoadIn
{
    protected ZipFile zip;
    private Enumeration<? extends ZipEntry> entries;
    private BufferedReader reader;

    /**
     * @param loader объект загрузчика данных
     * @param file zip-архив
     */
    public ZipLoadIn( BaseLoader loader, File file )
    {
        super( loader );
        try
        {
            zip = new ZipFile( file );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( "Ошибка открытия архива " + file, e );
        }
        entries = zip.entries();
    }

    /**
     * возвращает очередную строку архива, null - строк больше нет.
     */
    @Override
    public Object getRecord()
    {
        try
        {
            while( true )
            {
                if( reader != null )
                {
                    String line = reader.readLine();
                    if( line != null )
                        return line;
                    reader = null;
                }
                if( !entries.hasMoreElements() )
                    return null;
                ZipEntry entry = entries.nextElement();
                if( !entry.isDirectory() )
                    reader = new BufferedReader( new InputStreamReader( zip.getInputStream( entry ), StandardCharsets.UTF_8 ) );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( "Ошибка чтения архива " + zip.getName(), e );
        }
    }

    /**
     * закрывает архив.
     */
    @Override
    public void finishLoad()
    {
        try
        {
            zip.close();
        }
        catch( IOException e )
        {
            logError( e );
        }
    }
}
