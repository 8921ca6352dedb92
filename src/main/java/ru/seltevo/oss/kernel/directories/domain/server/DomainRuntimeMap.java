/*
 * A singleton that widens a set of domain ids to include all their descendants. Each call opens
 * its own connection from Setup, closes it after reading the whole domain table, and then works on
 * that snapshot.
 */
package ru.seltevo.oss.kernel.directories.domain.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.IdTitle;

/**
 * Дерево доменов (domain) на сервере.
 */
public class DomainRuntimeMap {

    private static final DomainRuntimeMap INSTANCE = new DomainRuntimeMap();

    public static DomainRuntimeMap getInstance() {
        return INSTANCE;
    }

    /**
     * Домены ids со всеми их потомками.
     */
    public Set<Integer> getAllDescendantDomainIds( Set<Integer> ids ) throws SQLException {
        List<IdTitle> parents;
        try( Connection con = Setup.getSetup().getDBConnection() ) {
            // код домена и код его родителя
            parents = ServerUtils.idTitleList( con, "SELECT id, parent_id FROM domain" );
        }
        Set<Integer> result = new HashSet<>( ids );
        // Each pass adds every domain whose parent is already in the set, and the loop repeats
        // until a pass adds nothing. For example, with 2 under 1 and 3 under 2, the set {1}
        // becomes {1,2} and then {1,2,3}.
        for( boolean added = true; added; ) {
            added = false;
            for( IdTitle domain : parents ) {
                // parent_id arrives in the title slot, so it is parsed back to an int. add()
                // returns false for an id already present, so such rows never keep the loop
                // running.
                added |= result.contains( Integer.parseInt( domain.getTitle() ) ) && result.add( domain.getId() );
            }
        }
        return result;
    }
}
