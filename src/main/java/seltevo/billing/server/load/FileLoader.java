/*
 * Locates one zipped data file for a source on the local file system, on the thread that Loader's
 * constructor starts. It records the file's size and modification time in fileInfo and, when
 * fileInfo asks for a load, hands over the file in place without copying it. Errors are logged,
 * not thrown.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * загрузчик данных доступных через файловую систему.
 */
public class FileLoader extends Loader
{
    /**
     * конструктор.
     * @param taskId id задачи на загрузку данных
     * @param source источник данных
     * @param fileInfo исходные данные о загружаемом файле
     * @param tempDirPath путь к временной директории для хранения загруженных данных
     */
    public FileLoader( int taskId, Source source, FileInfo fileInfo, String tempDirPath )
    {
        super( taskId, source, fileInfo, tempDirPath );
    }

    @Override
    public void run()
    {
        try
        {
            String fs = System.getProperty( "file.separator" );

            String dir = source.getHostOrDir();
            if( dir == null )
                dir = "";
            dir = dir.trim();

            if( "".equals( dir ) )
                throw new Exception( "Error: dir = \"" + dir + "\"" );

            String fileName = dir + fileInfo.getPath( fs ) + fs + fileInfo.getFileName() + ".zip";

            logger.getLogger().info( taskId + " Load data from: " + fileName );

            File file = new File( fileName );

            try
            {
                // For a file that does not exist, File.length and lastModified return 0 instead of
                // throwing, so zeros rather than -1 reach fileInfo in that case.
                fileInfo.setSourceSize( file.length() );
                fileInfo.setSourceTime( file.lastModified() );
            }
            catch( Exception ioError )
            {
                BGLogger.error( taskId + " IOException: " + fileName );
                fileInfo.setSourceSize( -1 );
                fileInfo.setSourceTime( -1 );
            }

            if( fileInfo.needLoadFile() )
            {
                logger.getLogger().info( taskId + " Set to load " + fileName );

                fileInfo.setFile( file );
                // load is set only when fileInfo asks for the file; isLoad reads it afterwards.
                load = true;
            }
            else
                logger.getLogger().info( taskId + " no need load.." );
        }
        catch( Exception ex )
        {
            logger.logError( ex );
        }
    }
}
