/*
 * Finds contracts by the values of address parameters. doAction builds one FROM/WHERE clause that
 * joins parameter rows to contracts, houses and streets. It adds a placeholder condition only for
 * each filter that was given and collects the bound values in the same order. The clause runs
 * twice: once to count distinct contracts into recordCount, and once to list one row per contract,
 * sorted and optionally paged. condition and set keep the SQL text and the values aligned.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Поиск договоров по параметру-адресу (type - код типа параметра, искать можно только по
 * адресу): город city, улица street, дом houseId либо номер house с дробью frac, квартира flat,
 * комната room, параметры parameters (коды через запятую, пусто - любой параметр-адрес);
 * страница pageIndex (с 1) размером pageSize (0 - все). Ответ: &lt;contracts recordCount&gt; с
 * &lt;item id title comment address&gt; по номеру договора.
 */
public class ActionFindContract extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // Any type other than the address attribute code is refused, with a message that shows the
        // type as it was sent.
        if( getIntParameter( "type", 0 ) != EntitySpecAttrType.ADDRESS.getCode() ) {
            throw new BGMessageException( "Поиск этого вида не поддерживается: " + getParameter( "type" ) );
        }
        // WHERE 1=1 lets every later condition begin with AND.
        StringBuilder where = new StringBuilder( " FROM contract_parameter_type_2 AS p JOIN contract AS c ON c.id=p.cid"
                                                 + " JOIN address_house AS h ON h.id=p.hid JOIN address_street AS s ON s.id=h.streetid WHERE 1=1" );
        List<Object> values = new ArrayList<>();
        // City and street treat 0 as not set, so a 0 adds no filter.
        condition( where, values, " AND s.cityid=?", getIntParameter( "city", 0 ) );
        condition( where, values, " AND s.id=?", getIntParameter( "street", 0 ) );
        // A house id takes priority; the house number and fraction are used only when no house id
        // is given.
        if( getIntParameter( "houseId", 0 ) > 0 ) {
            condition( where, values, " AND h.id=?", getIntParameter( "houseId", 0 ) );
        }
        else if( getIntParameter( "house", 0 ) > 0 ) {
            condition( where, values, " AND h.house=?", getIntParameter( "house", 0 ) );
            where.append( " AND h.frac=?" );
            values.add( Utils.maskBlank( getParameter( "frac" ), "" ).trim() );
        }
        // Blank flat and room values become empty strings, which condition skips.
        condition( where, values, " AND p.flat=?", Utils.maskBlank( getParameter( "flat" ), "" ).trim() );
        condition( where, values, " AND p.room=?", Utils.maskBlank( getParameter( "room" ), "" ).trim() );
        if( Utils.notBlankString( getParameter( "parameters" ) ) ) {
            where.append( " AND FIND_IN_SET(p.pid, ?)" );
            values.add( getParameter( "parameters" ).replace( " ", "" ) );
        }

        Element contracts = createElement( rootNode, "contracts" );
        // The count query uses the same clause and values as the list query but no LIMIT, so
        // recordCount covers every match regardless of paging.
        try( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(DISTINCT c.id)" + where ) ) {
            set( ps, values );
            try( ResultSet rs = ps.executeQuery() ) {
                // A COUNT query returns exactly one row, so the result of next() is not checked.
                rs.next();
                contracts.setAttribute( "recordCount", String.valueOf( rs.getInt( 1 ) ) );
            }
        }
        int pageSize = getIntParameter( "pageSize", 0 );
        // A pageIndex below 1 is raised to 1. The offset is (pageIndex-1)*pageSize, so pageIndex 3
        // with pageSize 20 gives LIMIT 40, 20.
        int pageIndex = Math.max( getIntParameter( "pageIndex", 1 ), 1 );
        // Grouping gives one row per contract. MIN picks a single address when a contract matches
        // through several address parameters, and ordering by title and then id gives a fixed
        // order for paging.
        String query = "SELECT c.id, c.title, c.comment, MIN(p.address)" + where + " GROUP BY c.id, c.title, c.comment ORDER BY c.title, c.id"
                       + (pageSize > 0 ? " LIMIT " + (pageIndex - 1) * pageSize + ", " + pageSize : "");
        try( PreparedStatement ps = con.prepareStatement( query ) ) {
            set( ps, values );
            try( ResultSet rs = ps.executeQuery() ) {
                while( rs.next() ) {
                    Element item = addListItem( contracts, rs.getString( 1 ), rs.getString( 2 ) );
                    item.setAttribute( "comment", rs.getString( 3 ) );
                    item.setAttribute( "address", rs.getString( 4 ) );
                }
            }
        }
    }

    /**
     * Добавляет условие, если значение задано (не 0 и не пустая строка).
     */
    private static void condition( StringBuilder where, List<Object> values, String condition, Object value ) {
        // Only an Integer 0 or an empty String counts as unset; any other value, such as a Long 0,
        // adds the condition.
        if( !Integer.valueOf( 0 ).equals( value ) && !"".equals( value ) ) {
            where.append( condition );
            values.add( value );
        }
    }

    private static void set( PreparedStatement ps, List<Object> values ) throws Exception {
        for( int i = 0; i < values.size(); i++ ) {
            // JDBC parameters are numbered from 1, so values must be listed in the order their
            // placeholders appear.
            ps.setObject( i + 1, values.get( i ) );
        }
    }
}
