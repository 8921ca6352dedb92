/*
 * Serves the contract search implementations that the server knows about, and the operator's
 * selected subset, which is stored through SearchImplementationDao. The full list is cached in a
 * static field shared by every instance of the service. searches() loads that list on first use,
 * reloadCache replaces it, and find matches incoming entries against it by class path and module
 * id. Selected entries are read, added and deleted directly in the database on each call. Both the
 * titles of selected entries and the check on updates come from the cached list.
 */
package ru.seltevo.bgbilling.kernel.contract.search.server.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;
import ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService;
import ru.seltevo.bgbilling.kernel.contract.search.server.bean.SearchImplementationDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.search.common.service.ContractSearchService")
public class ContractSearchServiceImpl extends AbstractService implements ContractSearchService {

    /** Известные серверу реализации: читаются при первом обращении и по reloadCache. */
    private static volatile List<SearchImplementation> searches;

    @Override
    public void reloadCache() throws BGException {
        try {
            // The whole list is swapped in one assignment. Because the field is volatile, other
            // threads see the new reference; a thread already holding the old list keeps iterating
            // it undisturbed.
            searches = new SearchImplementationDao( getConnection() ).list();
        }
        catch( SQLException e ) {
            // A SQL failure leaves the previous cache in place and is rethrown as the exception
            // built by the inherited error(...).
            throw error( e );
        }
    }

    @Override
    public List<SearchImplementation> getSearches() throws BGException {
        // Returns a copy, so callers can add or remove entries without changing the shared cache.
        // The elements are still the cached objects.
        return new ArrayList<>( searches() );
    }

    @Override
    public List<SearchImplementation> getSelectedSearches() throws BGException {
        try {
            // Selected entries come fresh from the database. Each gets the title of the matching
            // known implementation, or a fixed "not found on server" text when its class and
            // module are no longer in the cache.
            List<SearchImplementation> result = new SearchImplementationDao( getConnection() ).selectedList();
            for( SearchImplementation selected : result ) {
                SearchImplementation search = find( selected );
                selected.setTitle( search != null ? search.getTitle() : "не найдена на сервере" );
            }
            return result;
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void updateSearchList( List<SearchImplementation> list ) throws BGException {
        // A null list is ignored rather than treated as an error.
        if( list == null ) {
            return;
        }
        // Every entry is checked before anything is written. One unknown implementation therefore
        // rejects the whole list and leaves the database unchanged.
        for( SearchImplementation search : list ) {
            if( find( search ) == null ) {
                throw new BGException( "Реализация поиска не найдена на сервере: " + search.getPathToImplClass() );
            }
        }
        try {
            SearchImplementationDao dao = new SearchImplementationDao( getConnection() );
            for( SearchImplementation search : list ) {
                // Entries that are already selected are skipped, so resending the current
                // selection adds nothing.
                if( !dao.isSelected( search.getPathToImplClass(), search.getModuleId() ) ) {
                    dao.addSelected( search.getPathToImplClass(), search.getModuleId() );
                }
            }
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    @Override
    public void deleteSearch( SearchImplementation search ) throws BGException {
        // A null argument does nothing.
        if( search == null ) {
            return;
        }
        try {
            new SearchImplementationDao( getConnection() ).deleteSelected( search.getPathToImplClass(), search.getModuleId() );
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    private List<SearchImplementation> searches() throws BGException {
        // The first caller triggers reloadCache. After that the cached list is reused until
        // reloadCache is called again.
        if( searches == null ) {
            reloadCache();
        }
        return searches;
    }

    /**
     * Известная серверу реализация с тем же классом и модулем.
     */
    private SearchImplementation find( SearchImplementation search ) throws BGException {
        for( SearchImplementation known : searches() ) {
            // A match needs the same class path and the same module id. The same class under
            // another module counts as a different implementation.
            if( known.getPathToImplClass().equals( search.getPathToImplClass() ) && known.getModuleId() == search.getModuleId() ) {
                return known;
            }
        }
        return null;
    }
}
