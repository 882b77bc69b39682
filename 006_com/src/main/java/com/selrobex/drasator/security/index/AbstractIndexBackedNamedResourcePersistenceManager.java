/*
 * Adds id-based lookup and listing to the index-backed base manager for resources that carry a
 * name. Both reads use only the base class's in-memory map, which loadResources fills and add and
 * delete keep in step, so neither read touches the index.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.security.ExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.NamedResourcePersistenceManager;
import com.selrobex.drasator.security.PersistenceManagerException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.URI;

/**
 * <p>Generic index-backed named resource persistence manager.</p>
 *
 * @param <T> The type of resource managed by this manager.
 */
abstract class AbstractIndexBackedNamedResourcePersistenceManager<T extends NamedResource<URI>>
                extends AbstractIndexBackedPersistenceManager<T>
                implements NamedResourcePersistenceManager<URI, T> {
    
    AbstractIndexBackedNamedResourcePersistenceManager(final IndexConnection theConnection,
                                                       final ExistingSecurityResourcesLoader theExistingResourcesLoader) throws PersistenceManagerException {
        super(theConnection, theExistingResourcesLoader);
    }
    
    /**
     * A null id fails fast with a NullPointerException. An id missing from the map raises
     * ResourceNotFoundException rather than returning null, so callers never receive null from
     * this method.
     */
    @Override
    public T get(final URI theID) throws ResourceNotFoundException, PersistenceManagerException {
        Preconditions.checkNotNull(theID);
        T result = mResources.get(theID);
        if (result == null) {
            throw new ResourceNotFoundException("Resource " + theID + " does not exist.");
        }
        else {
            return result;
        }
    }
    
    @Override
    public ImmutableCollection<T> all() throws UnsupportedOperationException, PersistenceManagerException {
        // Returns a snapshot copy: later add or delete calls do not show up in it, and its order
        // follows the hash map's iteration order, which is unspecified.
        return ImmutableList.copyOf(mResources.values());
    }
    
}
