/*
 * Server side of PhoneService for one module instance. Each call makes a CostMapDao bound to the
 * request connection and moduleId, and turns SQLException into error(). costMapTree builds the
 * prefix tree as JSON in one pass over the map's items, using a code-to-node map to find parents.
 */
package ru.seltevo.bgbilling.modules.phone.server.service;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.CostMap;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.CostMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.phone.common.service.PhoneService;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.phone.common.service.PhoneService")
public class PhoneServiceImpl extends AbstractService implements PhoneService {

    @Override
    public List<CostMap> costMapList() throws BGException {
        try {
            return dao().list();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public CostMap costMapGet( int id ) throws BGException {
        try {
            return dao().get( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public int costMapUpdate( int id, String title ) throws BGException {
        // A blank title is rejected before any database work. What gets stored is the trimmed
        // title.
        if( Utils.isBlankString( title ) ) {
            throw new BGException( "Не указано название карты цен" );
        }
        try {
            return dao().update( id, title.trim() );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void costMapDelete( int id ) throws BGException {
        try {
            dao().delete( id );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public String costMapTree( int id ) throws BGException {
        try {
            CostMapDao dao = dao();
            CostMap map = dao.get( id );
            // An unknown id is an error here, while costMapGet returns null for it.
            if( map == null ) {
                throw new BGException( "Нет карты цен с кодом " + id );
            }
            JSONObject root = node( 0, "", map.getTitle() );
            // префиксы идут по возрастанию, поэтому более короткие начала префикса уже в дереве
            Map<String, JSONObject> nodes = new HashMap<>();
            for( CostMapDao.Item item : dao.itemList( id, null ) ) {
                JSONObject parent = root;
                // Tries the code's proper prefixes from longest to shortest, and the first one
                // found is the parent. Example: for items "7", "749" and "7495", "749" checks "74"
                // (missing) and then "7" (found); "7495" finds "749" at once.
                for( int length = item.code().length() - 1; length > 0; length-- ) {
                    JSONObject prefix = nodes.get( item.code().substring( 0, length ) );
                    if( prefix != null ) {
                        parent = prefix;
                        break;
                    }
                }
                // If no prefix of the code is in the map, parent stays root.
                JSONObject node = node( item.id(), item.code(), item.title() ).put( "cost", item.cost() );
                parent.getJSONArray( "childs" ).put( node );
                // The node is registered after it is attached, so longer codes later in the list
                // can find it. A repeated code replaces the earlier entry as the parent for later
                // codes.
                nodes.put( item.code(), node );
            }
            return root.toString();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    private static JSONObject node( int id, String code, String title ) {
        // Every node starts with an empty childs array, so getJSONArray("childs") on a parent
        // always finds one.
        return new JSONObject().put( "id", id ).put( "code", code ).put( "title", title ).put( "destId", 0 ).put( "childs", new JSONArray() );
    }

    private CostMapDao dao() {
        // Uses the moduleId of this request, so each module instance sees only its own maps.
        return new CostMapDao( getConnection(), moduleId );
    }
}
