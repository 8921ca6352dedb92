/*
 * Fetches one zipped data file for a source over FTP, on the thread that Loader's constructor
 * starts. run splits the source's host string into host, optional port and optional folder, logs
 * in with the source credentials (empty when unset), and switches to passive binary mode. It then
 * moves to the file's directory and stores the listed size and timestamp of the zip in fileInfo,
 * which decides whether to download into the temporary directory. Failures are logged rather than
 * thrown, and the finally block disconnects whatever is still connected.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import ru.seltevo.common.Utils;

/**
 * загрузчик данных доступных через FTP портал.
 */
public class FTPLoader extends Loader
{
	/**
	 * конструктор.
	 * @param taskId id задачи на загрузку данных
	 * @param source источник данных
	 * @param fileInfo исходные данные о загружаемом файле
	 * @param tempDirPath путь к временной директории для хранения загруженных данных
	 */
	public FTPLoader( int taskId, Source source, FileInfo fileInfo, String tempDirPath )
	{
		super( taskId, source, fileInfo, tempDirPath );
	}

	@Override
	public void run()
	{
		logger.getLogger().info( taskId + " Load data FROM ftp://" + source.getHostOrDir() + fileInfo.getPath( "/" )+"/"+fileInfo.getFileName() );

		String host = source.getHostOrDir();
		if( host == null )
			host = "";
		host = host.trim();

		String fileName = fileInfo.getFileName() + ".zip";

		FTPClient ftp = new FTPClient();
		try
		{
			// для host содержащего путь после имени машины, вычисляем rootPath и новый host (вырезаем путь с хоста)
			String folder = null;
			// A slash after the first character splits off the folder: srv:2121/logs gives folder
			// /logs and host srv:2121, and the colon step below then leaves host srv with port
			// 2121.
			int pos = host.indexOf( '/' );
			if( pos > 0 )
			{
				folder = host.substring( pos );
				host = host.substring( 0, pos );
			}

			// не загружаем данные по источникам которые не содержат имени узла FTP сервера
			if( "".equals( host ) )
				throw new Exception( "Host = \"" + host + "\" [ sourceId = " + getSourceId() + " ]" );

			logger.getLogger().info( taskId + " Connect to host: " + host );

			// вытаскиваем port для соединения если он указан
			pos = host.indexOf( ':' );
			if( pos > 0 )
			{
				int port = Utils.parseInt( host.substring( pos + 1 ), 21 );
				host = host.substring( 0, pos );
				ftp.setDefaultPort( port );
			}
			ftp.connect( host );

			String user = source.getUser();
			if( user == null )
				user = "";

			String pswd = source.getPswd();
			if( pswd == null )
				pswd = "";
			ftp.login( user, pswd );

			ftp.enterLocalPassiveMode();

			ftp.setFileType( FTP.BINARY_FILE_TYPE );

			// проверяем папку с логами
			if( folder != null )
				ftp.cwd( folder );
			// The first character of the path is dropped, so the change is relative to the
			// directory already reached, either the optional folder or the login directory.
			ftp.cwd( fileInfo.getPath( "/" ).substring( 1 ) );

			try
			{
				// Only the name with .zip is looked up; if no such entry is listed, size and time
				// in fileInfo keep whatever values they already had.
				FTPFile ftpfile = getFTPFile( ftp, fileName );
				if( ftpfile != null )
				{
					fileInfo.setSourceSize( ftpfile.getSize() );
					Date date = ftpfile.getTimestamp().getTime();
					if( date != null )
						fileInfo.setSourceTime( date.getTime() );
				}
			}
			catch( IOException ex )
			{
				logger.logError( taskId + " FtpError: " + fileName, ex );
				// A failed listing stores -1 for both values before fileInfo decides whether to
				// load.
				fileInfo.setSourceSize( -1 );
				fileInfo.setSourceTime( -1 );
			}
			if( fileInfo.needLoadFile() )
			{
				logger.getLogger().info( taskId + " Set to load " + fileName );

				FileOutputStream fos = null;
				try
				{
					String fs = System.getProperty( "file.separator" );
					if( !tempDirPath.endsWith( fs ) )
						tempDirPath = tempDirPath + fs;

					// The local copy is named by source id and local file name, so source 7 with
					// local name x becomes 7_x.zip in the temporary directory.
					String localFile = tempDirPath + getSourceId() + "_" + fileInfo.getLocalFileName() + ".zip";
					fos = new FileOutputStream( localFile );
					// A refused transfer (no file, no login, wrong folder) is reported like an error.
					if( !ftp.retrieveFile( fileInfo.getFileName() + ".zip", fos ) )
						throw new IOException( ftp.getReplyString() );
					fileInfo.setFile( new File( localFile ) );
					// load is set only after retrieveFile succeeded and the file was recorded, so
					// isLoad reports true only for a completed download.
					load = true;
				}
				catch( Exception ex )
				{
					logger.logError( taskId + " Error load file - " + fileInfo.getFileName(), ex );
				}
				finally
				{
					if( fos != null )
					{
						try
						{
							fos.close();
						}
						catch( IOException e )
						{
						}
					}
				}
			}
			else
				logger.getLogger().info( taskId + " no need load.." );
			ftp.disconnect();

			logger.getLogger().info( taskId + " Disconnect from host: " + host );
		}
		catch( Exception ex )
		{
			logger.logError( taskId + " Error host = " + host, ex );
		}
		finally
		{
			if( ftp.isConnected() )
			{
				try
				{
					ftp.disconnect();
				}
				catch( IOException e )
				{
				}
			}
		}
	}

	/**
	 * Scans the listing of the current working directory for an exact, case-sensitive name match,
	 * and returns null when nothing matches.
	 */
	private static FTPFile getFTPFile( FTPClient ftp, String name ) throws IOException
	{
		FTPFile[] files = ftp.listFiles();
		for( FTPFile file : files )
		{
			if( file.getName().equals( name ) )
				return file;
		}
		return null;
	}

	public static void main( String[] args ) throws SocketException, IOException
	{
		FTPClient ftp = new FTPClient();
		ftp.connect( "localhost" );
		ftp.login( "anonymous", "" );

		String[] names = ftp.listNames();
		for( String name : names )
		{
			System.out.println( name );
		}

		ftp.cwd( "pub/gavno" );

		FTPFile ftpfile = getFTPFile( ftp, "file1" );
		System.out.println( ftpfile );
		System.out.println( ftpfile.getName() );
		System.out.println( ftpfile.getTimestamp().getTime() );
	}
}
