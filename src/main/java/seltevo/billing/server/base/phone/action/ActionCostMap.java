/*
 * Edits one price map of a module instance. doAction checks mid, costMapId and operation, then
 * hands each edit to CostMapDao. An import first parses and validates every line of the data text
 * into items and only then writes, so a bad line fails before any price is deleted or changed.
 * code and cost turn a bad prefix or price into a user message, prefixed with the line number
 * during an import.
 */
package seltevo.billing.server.base.phone.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapDao;
import ru.seltevo.common.Utils;

/**
 * Цены карты цен (costMapId) экземпляра модуля mid по операции operation: updateItem - цена cost
 * префикса code, deleteItem - удалить префикс code, importMap - загрузить цены из текста data
 * (строка "префикс;цена;название", название можно опустить; к префиксам спереди добавляется
 * prefix; update=1 - обновить и добавить, иначе заменить все цены карты).
 */
public class ActionCostMap extends ActionBase {

    @Override
    public void doAction() throws Exception {
        int costMapId = getIntParameter( "costMapId", 0 );
        String operation = getParameter( "operation" );
        // All three values must be set, otherwise the request is rejected before a DAO is created.
        if( mid <= 0 || costMapId <= 0 || operation == null ) {
            throw new BGIllegalArgumentException();
        }
        CostMapDao dao = new CostMapDao( con, mid );
        switch( operation ) {
            // A single update passes a null title, and any error message from code or cost has no
            // line prefix.
            case "updateItem" -> dao.itemUpdate( costMapId, code( getParameter( "code" ), "" ), cost( getParameter( "cost" ), "" ), null );
            case "deleteItem" -> {
                // Here the code is trimmed but not checked for digits; a false result from the DAO
                // becomes a message that shows the code exactly as it was sent.
                if( !dao.itemDelete( costMapId, Utils.maskBlank( getParameter( "code" ), "" ).trim() ) ) {
                    throw new BGMessageException( "Нет префикса " + getParameter( "code" ) );
                }
            }
            case "importMap" -> importMap( dao, costMapId );
            default -> throw new BGIllegalArgumentException();
        }
    }

    private void importMap( CostMapDao dao, int costMapId ) throws Exception {
        String prefix = Utils.maskBlank( getParameter( "prefix" ), "" ).trim();
        List<CostMapDao.Item> items = new ArrayList<>();
        // The text is split on LF or CRLF. Empty data gives a single empty line, which the loop
        // skips.
        String[] lines = Utils.maskBlank( getParameter( "data" ), "" ).split( "\r?\n" );
        for( int i = 0; i < lines.length; i++ ) {
            if( lines[i].isBlank() ) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "12;" yields two fields and the empty price
            // still reaches cost. With prefix "7", the line "495;1.5;City" gives code "7495", cost
            // 1.5 and title "City".
            String[] fields = lines[i].split( ";", -1 );
            // Numbering starts at 1 and counts blank lines, so the number matches the line in the
            // submitted text.
            String where = "Строка " + (i + 1) + ": ";
            items.add( new CostMapDao.Item( 0, code( prefix + fields[0].trim(), where ),
                                            cost( fields.length > 1 ? fields[1] : null, where ),
                                            fields.length > 2 ? fields[2].trim() : null ) );
        }
        // Only the exact value "1" keeps the existing prices; any other value, or no value,
        // deletes every price of the map before the new ones are written.
        if( !"1".equals( getParameter( "update" ) ) ) {
            dao.itemDeleteAll( costMapId );
        }
        // Items are written in file order, so a prefix that appears twice is written twice.
        for( CostMapDao.Item item : items ) {
            dao.itemUpdate( costMapId, item.code(), item.cost(), item.title() );
        }
    }

    private static String code( String value, String where ) throws BGMessageException {
        String code = value == null ? "" : value.trim();
        // After trimming, the code must be non-empty and made only of ASCII digits: "0495" passes
        // with its leading zero kept, while "+7" and "" fail.
        if( code.isEmpty() || !code.chars().allMatch( c -> c >= '0' && c <= '9' ) ) {
            throw new BGMessageException( where + "префикс задаётся цифрами" );
        }
        return code;
    }

    private static BigDecimal cost( String value, String where ) throws BGMessageException {
        // Because the fallback is null, a null result is the only sign that the price could not be
        // parsed.
        BigDecimal cost = Utils.parseBigDecimal( value, null );
        if( cost == null ) {
            throw new BGMessageException( where + "неверная цена " + (value == null ? "" : value.trim()) );
        }
        return cost;
    }
}
