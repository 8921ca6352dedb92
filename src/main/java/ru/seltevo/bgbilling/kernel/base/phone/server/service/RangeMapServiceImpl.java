/*
 * Implements the range-group web service on top of RangeMapDao and builds a new DAO for each call.
 * List, save and delete pass straight through, and single ranges are validated by check first.
 * Import parses and validates every line before touching the database, then either clears the
 * group or merges by exact bounds. Export writes the same semicolon layout back as a UTF-8
 * attachment.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService")
public class RangeMapServiceImpl extends AbstractService implements RangeMapService {

    @Override
    public List<RangeMap> rangeMapList( String orderBy ) throws BGException {
        try {
            // Only the exact string title sorts by title; null or any other value sorts by id.
            return dao().list( "title".equals( orderBy ) );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public int rangeMapUpdate( RangeMap rangeMap ) throws BGException {
        // A blank title is refused before any database work; the stored title is trimmed.
        if( Utils.isBlankString( rangeMap.getTitle() ) ) {
            throw new BGException( "Не указано название группы" );
        }
        try {
            return dao().update( rangeMap.getId(), rangeMap.getTitle().trim() );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void rangeMapDelete( int id ) throws BGException {
        try {
            dao().delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public List<RangeMapItem> rangeMapItemList( int mapId, Date date ) throws BGException {
        try {
            return dao().itemList( mapId, date );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public int rangeMapItemUpdate( int mapId, RangeMapItem item ) throws BGException {
        // An empty location prefix makes check report the problem without a line number.
        check( item, "" );
        try {
            return dao().itemUpdate( mapId, item );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void rangeMapItemDelete( int mapId, int itemId ) throws BGException {
        try {
            dao().itemDelete( mapId, itemId );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void rangeMapImport( int mapId, boolean update, String prefix, String data ) throws BGException {
        // A null prefix means none; a given prefix is trimmed and prepended to both bounds.
        String numberPrefix = prefix == null ? "" : prefix.trim();
        List<RangeMapItem> items = new ArrayList<>();
        // Splits on both LF and CRLF endings; blank lines are skipped but still counted for the
        // line numbers in messages.
        String[] lines = data.split( "\r?\n" );
        for( int i = 0; i < lines.length; i++ ) {
            if( lines[i].isBlank() ) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "100;;" yields three fields instead of one.
            String[] fields = lines[i].split( ";", -1 );
            RangeMapItem item = new RangeMapItem();
            item.setRangeFrom( numberPrefix + fields[0].trim() );
            // With prefix 7495, the line "1000000;1009999;Office" gives 74951000000 to
            // 74951009999, while "123" alone or with an empty end field gives the single number
            // 7495123.
            item.setRangeTo( numberPrefix + (fields.length > 1 && !fields[1].isBlank() ? fields[1] : fields[0]).trim() );
            item.setTitle( fields.length > 2 ? fields[2].trim() : "" );
            // Blank date fields are accepted; a non-blank value that does not parse fails with its
            // line number.
            item.setDateFrom( fields.length > 3 ? date( fields[3], i ) : null );
            item.setDateTo( fields.length > 4 ? date( fields[4], i ) : null );
            // Every line is validated before the database is touched, so one bad line leaves the
            // group unchanged.
            check( item, "Строка " + (i + 1) + ": " );
            items.add( item );
        }
        try {
            RangeMapDao dao = dao();
            // Replace mode first deletes every range of the group, then inserts all parsed lines
            // as new rows.
            if( !update ) {
                dao.itemDeleteAll( mapId );
            }
            for( RangeMapItem item : items ) {
                // Merge mode reuses the id of a range with the same bounds, or 0 to insert. If the
                // text repeats the same bounds, the second line finds the row the first inserted
                // and overwrites it.
                item.setId( update ? dao.itemId( mapId, item.getRangeFrom(), item.getRangeTo() ) : 0 );
                dao.itemUpdate( mapId, item );
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void rangeMapExport( int mapId, String prefix, Holder<DataHandler> data ) throws BGException {
        StringBuilder result = new StringBuilder();
        try {
            // All ranges are loaded and the prefix is applied in memory to the start bound; null
            // keeps every range.
            for( RangeMapItem item : dao().itemList( mapId, null ) ) {
                if( prefix == null || item.getRangeFrom().startsWith( prefix ) ) {
                    // Writes full numbers, prefix included, in the import layout; re-importing
                    // this output with a non-empty prefix would add that prefix a second time.
                    result.append( item.getRangeFrom() ).append( ';' ).append( item.getRangeTo() ).append( ';' ).append( item.getTitle() )
                        .append( ';' ).append( TimeUtils.formatDate( item.getDateFrom() ) ).append( ';' )
                        .append( TimeUtils.formatDate( item.getDateTo() ) ).append( '\n' );
                }
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
        // Encoded once; getInputStream returns a new stream over the same bytes on each call, so
        // the attachment can be read more than once.
        byte[] bytes = result.toString().getBytes( StandardCharsets.UTF_8 );
        data.value = new DataHandler( new DataSource() {

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream( bytes );
            }

            @Override
            public OutputStream getOutputStream() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getContentType() {
                return "application/octet-stream";
            }

            @Override
            public String getName() {
                // Group 12, for example, is offered as rangeMap12.csv.
                return "rangeMap" + mapId + ".csv";
            }
        } );
    }

    /**
     * Начало и конец диапазона - номера из цифр, начало не больше конца.
     */
    private static void check( RangeMapItem item, String where ) throws BGException {
        if( !isNumber( item.getRangeFrom() ) || !isNumber( item.getRangeTo() ) ) {
            throw new BGException( where + "диапазон задаётся номерами из цифр" );
        }
        // The bounds are compared as numbers, so 0100 to 99 is rejected because 100 is greater
        // than 99.
        if( new BigInteger( item.getRangeFrom() ).compareTo( new BigInteger( item.getRangeTo() ) ) > 0 ) {
            throw new BGException( where + "начало диапазона больше конца" );
        }
    }

    private static boolean isNumber( String value ) {
        return value != null && !value.isEmpty() && value.chars().allMatch( c -> c >= '0' && c <= '9' );
    }

    private static Date date( String value, int line ) throws BGException {
        Date date = TimeUtils.parseDate( value, TimeUtils.DATE_FORMAT );
        if( date == null && !value.isBlank() ) {
            // line is the zero-based index and is shown one-based.
            throw new BGException( "Строка " + (line + 1) + ": неверная дата " + value.trim() );
        }
        return date;
    }

    private RangeMapDao dao() {
        // Each call builds a new DAO on getConnection() with this instance's moduleId; import
        // keeps one DAO for all its statements.
        return new RangeMapDao( getConnection(), moduleId );
    }
}
