/*
 * Deletes an IP resource by id, but only if it has never been used. The usage check and the delete
 * each build their own IPNResourceManager on the same connection and module id.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.ipn.server.bean.IPNResourceManager;
import ru.seltevo.common.Utils;

public class ActionIPResourceDelete extends ActionBase {

    public ActionIPResourceDelete() {
        super();
    }

    @Override
    public void doAction() throws Exception {
        String id = getParameter( "id" );
        if( !Utils.isBlankString( id ) && mid > 0 ) {

            boolean wasUsed = new IPNResourceManager( con, mid ).wasResourceUsed( id );
            // A used resource causes a BGMessageException whose text is shown to the user, and the
            // delete never runs.
            if( wasUsed ) {

                throw new BGMessageException( "Ресурс был использован, можно удалить только после удаления использований" );
            }

            new IPNResourceManager( con, mid ).deleteResource( id );
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
