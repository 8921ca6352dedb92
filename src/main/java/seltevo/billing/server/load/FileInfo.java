package seltevo.billing.server.load;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Файл источника за час: у источника он лежит в &lt;yyyy&gt;/&lt;MM&gt;/&lt;dd&gt;/&lt;HH&gt;.zip.
 * Хранит размер и время изменения файла у источника (их ставит загрузчик) и при прошлой
 * загрузке (строка источника за этот час в source_data_YYYYMM).
 */
public class FileInfo
{
    /**
     * Cloned so that a caller changing its Calendar does not move this file's hour.
     */
    private final Calendar hour;
    /**
     * -1 means unknown. The source values stay -1 until the loader sets them. The loaded values
     * stay -1 when no row or table exists.
     */
    private long sourceSize = -1;
    private long sourceTime = -1;
    private long loadedSize = -1;
    private long loadedTime = -1;
    private File file;

    /**
     * @param con соединение с БД
     * @param sourceId id источника
     * @param hour час, к которому привязаны данные файла
     */
    public FileInfo( Connection con, int sourceId, Calendar hour ) throws SQLException
    {
        this.hour = (Calendar)hour.clone();
        // One table per month, named by the year and month of hour. If the table is missing, the
        // loaded values stay -1.
        String table = "source_data_" + TimeUtils.format( hour, "yyyyMM" );
        if( ServerUtils.tableExists( con, table ) )
        {
            PreparedStatement ps = con.prepareStatement( "SELECT size, modtime FROM " + table + " WHERE source_id=? AND dt=?" );
            ps.setInt( 1, sourceId );
            // dt is matched against the start of the hour, with minutes and seconds at zero.
            ps.setString( 2, TimeUtils.format( hour, "yyyy'-'MM'-'dd HH':00:00'" ) );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                loadedSize = rs.getLong( 1 );
                loadedTime = rs.getLong( 2 );
            }
            ps.close();
        }
    }

    /**
     * путь к каталогу файла от каталога источника, начинается с разделителя.
     * @param sep разделитель каталогов
     */
    public String getPath( String sep )
    {
        // The result is sep, year, sep, month, sep, day, with no trailing separator. The file name
        // comes from getFileName.
        return sep + TimeUtils.format( hour, "yyyy" ) + sep + TimeUtils.format( hour, "MM" ) + sep + TimeUtils.format( hour, "dd" );
    }

    /**
     * имя файла у источника без ".zip".
     */
    public String getFileName()
    {
        // Two-digit hour, 00 to 23.
        return TimeUtils.format( hour, "HH" );
    }

    /**
     * имя локальной копии файла без ".zip".
     */
    public String getLocalFileName()
    {
        // Year through hour, so local copies of different days and hours never share a name.
        return TimeUtils.format( hour, "yyyyMMddHH" );
    }

    /**
     * TRUE, если файл есть у источника и еще не загружен в этом виде: его размер или время
     * изменения отличаются от записанных при прошлой загрузке.
     */
    public boolean needLoadFile()
    {
        // A size of 0 or -1 never loads. With no earlier row the loaded values are -1, so any
        // positive size loads. A file is loaded again whenever its size or time changes.
        return sourceSize > 0 && (sourceSize != loadedSize || sourceTime != loadedTime);
    }

    public long getSourceSize()
    {
        return sourceSize;
    }

    public void setSourceSize( long sourceSize )
    {
        this.sourceSize = sourceSize;
    }

    public long getSourceTime()
    {
        return sourceTime;
    }

    public void setSourceTime( long sourceTime )
    {
        this.sourceTime = sourceTime;
    }

    /**
     * файл для загрузки, полученный от источника.
     */
    public File getFile()
    {
        return file;
    }

    public void setFile( File file )
    {
        this.file = file;
    }
}
