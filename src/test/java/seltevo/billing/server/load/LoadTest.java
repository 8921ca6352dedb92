/*
 * Fetches a source's hourly zip file from a local directory with FileLoader and over FTP with
 * FTPLoader, loads its lines into a table with CallLoader and processes them with SumProcess.
 * fetch() builds a FileInfo for the source and hour and waits for the loader. zip() writes the
 * file at the hour's path, and ftp() starts an embedded Apache FTP server serving tmp. sql() and
 * rows() run statements on the shared connection. Each test gets a fresh connection and recreated
 * tables, and the per-month tables are dropped afterwards.
 */
package seltevo.billing.server.load;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;

/**
 * Получение файла источника за час из каталога и с FTP, его загрузка и обработка.
 */
public class LoadTest
{
    // 14.05.2031 09:00, файл источника - <каталог>/2031/05/14/09.zip
    private static final Calendar HOUR = new GregorianCalendar( 2031, Calendar.MAY, 14, 9, 0 );

    /**
     * Per-test temporary directory: it holds the source directory, serves as the FTP home and
     * receives downloads.
     */
    @TempDir
    Path tmp;
    /**
     * Opened in clean() and closed in close(); every helper uses it.
     */
    private Connection con;

    @BeforeEach
    public void clean() throws Exception
    {
        con = Setup.getSetup().getDBConnection();
        // The month tables for HOUR are dropped so each test starts without earlier records, the
        // task tables are emptied, and load_test is recreated with the two columns CallLoader
        // inserts.
        sql( "DROP TABLE IF EXISTS source_data_203105, data_log_error_203105, load_test", "DELETE FROM task_load",
             "DELETE FROM task_proccess", "CREATE TABLE load_test (source_id int, line varchar(100))" );
    }

    @AfterEach
    public void close() throws Exception
    {
        // Dropped again so later tests or runs see none of this test's month tables.
        sql( "DROP TABLE IF EXISTS source_data_203105, data_log_error_203105, load_test" );
        con.close();
    }

    @Test
    public void fileLoaderTakesHourZipFromDir() throws Exception
    {
        File zip = zip( "1" );
        // The source points at tmp/src, and the loader must report the very file zip() wrote at
        // the hour's path.
        Loader loader = fetch( false, source( tmp.resolve( "src" ).toString() ), HOUR );
        assertTrue( loader.isLoad() );
        assertEquals( zip, loader.getFileInfo().getFile() );

        Calendar next = (Calendar)HOUR.clone();
        next.add( Calendar.HOUR_OF_DAY, 1 );
        // The next hour has no file, so nothing is loaded.
        assertFalse( fetch( false, source( tmp.resolve( "src" ).toString() ), next ).isLoad() );
    }

    @Test
    public void ftpLoaderDownloadsHourZip() throws Exception
    {
        File zip = zip( "1" );
        FtpServer server = ftp( 0, "load", "secret" );
        try
        {
            // With port 0 the FTP server picks a port, read back from its "default" listener;
            // "/src" is relative to the user's home tmp, so it reaches the directory zip() writes
            // into.
            Source source = source( "127.0.0.1:" + ((DefaultFtpServer)server).getListener( "default" ).getPort() + "/src" );
            source.setUser( "load" );
            source.setPswd( "secret" );
            Loader loader = fetch( true, source, HOUR );
            assertTrue( loader.isLoad() );
            File local = loader.getFileInfo().getFile();
            // The download lands in tmp under a name made of source id 7 and the year, month, day
            // and hour of HOUR.
            assertEquals( tmp.resolve( "7_2031051409.zip" ).toFile(), local );
            // Comparing bytes shows the transferred file is unchanged.
            assertArrayEquals( Files.readAllBytes( zip.toPath() ), Files.readAllBytes( local.toPath() ) );

            Calendar next = (Calendar)HOUR.clone();
            next.add( Calendar.HOUR_OF_DAY, 1 );
            assertFalse( fetch( true, source, next ).isLoad() );

            // сервер отказывает в передаче файла - файл не считается загруженным
            ((DefaultFtpServer)server).getServerContext().getFtpletContainer().getFtplets().put( "deny", new DefaultFtplet()
            {
                @Override
                public FtpletResult onDownloadStart( FtpSession session, FtpRequest request ) throws FtpException, IOException
                {
                    // The ftplet answers 550 itself and SKIP keeps the server from sending the
                    // file, so the download of an hour that loaded before now fails.
                    session.write( new DefaultFtpReply( 550, "Доступ запрещен" ) );
                    return FtpletResult.SKIP;
                }
            } );
            // The refused transfer is not counted as loaded, even though that hour's file exists.
            assertFalse( fetch( true, source, HOUR ).isLoad() );
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void mainListsLocalFtp() throws Exception
    {
        Files.createDirectories( tmp.resolve( "pub/gavno" ) );
        Files.writeString( tmp.resolve( "pub/gavno/file1" ), "1" );
        // Fixed port 21 and an anonymous user with no password, because FTPLoader.main with no
        // arguments is expected to list the local FTP server.
        FtpServer server = ftp( 21, "anonymous", null );
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            System.setOut( new PrintStream( buf, true, StandardCharsets.UTF_8 ) );
            FTPLoader.main( new String[0] );
        }
        finally
        {
            System.setOut( out );
            server.stop();
        }
        // The listing puts "pub" on the first line and "file1" on the third; lines are trimmed
        // because the names come with surrounding whitespace.
        String[] lines = buf.toString( StandardCharsets.UTF_8 ).split( "\n" );
        assertEquals( "pub", lines[0].trim() );
        assertEquals( "file1", lines[2].trim() );
    }

    @Test
    public void loadsRecordsOnceAndProcessesThem() throws Exception
    {
        File zip = zip( "10", "x", "5" );
        Source source = source( tmp.resolve( "src" ).toString() );
        // Pending load task 3 for source 7 at HOUR; finishLoad must remove it.
        sql( "INSERT INTO task_load (id, source_id, dt, count) VALUES (3, 7, '2031-05-14 09:00:00', 1)" );
        Loader fetch = fetch( false, source, HOUR );
        FileInfo info = fetch.getFileInfo();

        CallLoader loader = new CallLoader();
        loader.init( Setup.getSetup(), source, HOUR, 3 );
        // The output must be set before doLoad, which prepares its insert on it.
        loader.setLoadOut( loader.getDBLoadOut() );
        loader.doLoad( con, loader.getZipLoadIn( info.getFile() ) );
        // The file time and size from FileInfo are recorded so that a later fetch can tell this
        // file from a changed one.
        loader.finishLoad( con, true, true, info.getSourceTime(), info.getSourceSize() );

        // The count of 3 includes the non-numeric "x": loading stores lines without checking them.
        assertEquals( 3, loader.getRecordCount() );
        assertEquals( List.of( "7 10", "7 x", "7 5" ), rows( "SELECT source_id, line FROM load_test" ) );
        // The source_data row holds source id, hour, file size, modification time and 0, meaning
        // not yet processed.
        assertEquals( List.of( "7 2031-05-14 09:00:00 " + zip.length() + " " + zip.lastModified() + " 0" ),
                      rows( "SELECT * FROM source_data_203105" ) );
        assertEquals( List.of(), rows( "SELECT id FROM task_load" ) );
        // The process task row carries mid 1, the hour and source id 7 as its param.
        assertEquals( List.of( "1 2031-05-14 09:00:00 7" ), rows( "SELECT mid, dt, param FROM task_proccess" ) );

        // загруженный файл не берется снова, измененный - берется
        assertFalse( fetch( false, source, HOUR ).isLoad() );
        // Adding 60000 ms moves the modification time one minute later, so the file counts as
        // changed and is fetched again.
        assertTrue( zip.setLastModified( zip.lastModified() + 60000 ) );
        assertTrue( fetch( false, source, HOUR ).isLoad() );

        // повторная обработка заменяет прежние ошибки
        for( int i = 0; i < 2; i++ )
        {
            SumProcess process = new SumProcess();
            // Each pass uses a new SumProcess, so its sum starts at 0 and reaches 10 + 5 = 15,
            // with "x" going to the error log.
            process.proccess( process.getDBProcessIn( Setup.getSetup(), source, HOUR, con ), con );
            assertEquals( 15, process.sum );
        }
        // Only one error row remains after two passes, because each pass clears the earlier rows
        // for that hour first.
        assertEquals( List.of( "2031-05-14 9 1 7 Не число x" ), rows( "SELECT dt, hh, mid, source_id, msg_title, msg_data FROM data_log_error_203105" ) );
        // markProcessed sets the process flag to 1, and the size stays as loaded.
        assertEquals( List.of( zip.length() + " 1" ), rows( "SELECT size, process FROM source_data_203105" ) );
        // GregorianCalendar months are zero-based, so month 4 is the fifth month, and the pattern
        // prints day.month.year hours:minutes:seconds.
        assertEquals( "14.05.2031 09:30:00", new SumProcess().DDMMYYYY_HHMMSS.format( new GregorianCalendar( 2031, 4, 14, 9, 30 ).getTime() ) );
    }

    /**
     * Обработка из README: сумма числовых строк источника, нечисловые - в журнал ошибок.
     */
    private static class SumProcess extends DefaultDataProcess
    {
        /**
         * source and hour are set in getDBProcessIn, so proccess must be called after it.
         */
        private Source source;
        private Calendar hour;
        /**
         * Total of all numeric lines across the source's rows.
         */
        private long sum;

        @Override
        public DBProcessIn getDBProcessIn( Setup setup, Source source, Calendar hour, Connection con )
        {
            this.source = source;
            this.hour = hour;
            // Input rows come from load_test for this source id, with the line as their only
            // column.
            return new DBProcessIn( con, "SELECT line FROM load_test WHERE source_id=?", source.getId() );
        }

        @Override
        public void proccess( ProcessIn in, Connection con )
        {
            try
            {
                Date day = TimeUtils.convertCalendarToSqlDate( hour );
                int hh = hour.get( Calendar.HOUR_OF_DAY );
                // Clearing this day, hour, module and source first is what makes a repeated run
                // replace its errors instead of adding to them.
                clearErrorLog( con, day, hh, source.getMid(), source.getId() );
                // Only parameters 4 and 5 are set for each bad row, with the message title and the
                // offending line.
                PreparedStatement error = getInsertErrorLog( con, day, hh, source.getMid(), source.getId() );
                for( Object[] row; (row = (Object[])in.getRecord()) != null; )
                {
                    try
                    {
                        // row[0] is the line; Long.parseLong throws NumberFormatException for "x"
                        // and for a null line.
                        sum += Long.parseLong( (String)row[0] );
                    }
                    catch( NumberFormatException e )
                    {
                        error.setString( 4, "Не число" );
                        error.setString( 5, (String)row[0] );
                        error.executeUpdate();
                    }
                }
                error.close();
                // Marks the source's hour processed, which sets the process column to 1.
                markProcessed( new Timestamp( hour.getTimeInMillis() ), source.getId(), con );
            }
            catch( SQLException e )
            {
                // SQLException is wrapped in an unchecked exception because proccess declares no
                // checked exceptions.
                throw new IllegalStateException( e );
            }
        }
    }

    private Loader fetch( boolean ftp, Source source, Calendar hour ) throws Exception
    {
        // FileInfo is built for this source and hour on the shared connection; from it and the
        // file found, the loader decides isLoad.
        FileInfo info = new FileInfo( con, source.getId(), hour );
        // tmp is passed as the local directory for downloads.
        Loader loader = ftp ? new FTPLoader( 1, source, info, tmp.toString() ) : new FileLoader( 1, source, info, tmp.toString() );
        // join waits for the loader to finish, so isLoad and getFileInfo hold its final result.
        loader.join();
        return loader;
    }

    private static Source source( String hostOrDir )
    {
        Source source = new Source();
        // Id 7 and mid 1 are the values the SQL rows and expected strings in the tests use.
        source.setId( 7 );
        source.setMid( 1 );
        source.setHostOrDir( hostOrDir );
        return source;
    }

    /**
     * Файл источника за HOUR в каталоге tmp/src.
     */
    private File zip( String... lines ) throws Exception
    {
        // The path is year/month/day/hour.zip for HOUR, and mkdirs creates the missing
        // directories.
        File file = tmp.resolve( "src/2031/05/14/09.zip" ).toFile();
        file.getParentFile().mkdirs();
        try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) ) )
        {
            out.putNextEntry( new ZipEntry( "data.txt" ) );
            // A single entry data.txt holds the lines joined by "\n", with no trailing newline.
            out.write( String.join( "\n", lines ).getBytes( StandardCharsets.UTF_8 ) );
        }
        return file;
    }

    /**
     * FTP-сервер на 127.0.0.1 с каталогом tmp для пользователя user.
     */
    private FtpServer ftp( int port, String user, String pswd ) throws Exception
    {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress( "127.0.0.1" );
        // Port 0 picks a free port, while the listing test needs the fixed port 21.
        listener.setPort( port );
        factory.addListener( "default", listener.createListener() );
        BaseUser account = new BaseUser();
        account.setName( user );
        account.setPassword( pswd );
        // The user's home is tmp, so FTP paths such as "/src" resolve inside tmp.
        account.setHomeDirectory( tmp.toString() );
        factory.getUserManager().save( account );
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private void sql( String... queries ) throws SQLException
    {
        try( Statement st = con.createStatement() )
        {
            // Each query runs as an update; the first failure throws and the remaining queries are
            // skipped.
            for( String query : queries )
                st.executeUpdate( query );
        }
    }

    private List<String> rows( String query ) throws SQLException
    {
        List<String> result = new ArrayList<>();
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            while( rs.next() )
            {
                StringBuilder row = new StringBuilder();
                for( int i = 1; i <= rs.getMetaData().getColumnCount(); i++ )
                    row.append( i > 1 ? " " : "" ).append( rs.getString( i ) );
                result.add( row.toString() );
            }
        }
        return result;
    }
}
