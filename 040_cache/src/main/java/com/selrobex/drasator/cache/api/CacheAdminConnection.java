/*
 * Declares admin operations for a cache on top of AdminConnection: adding, removing and orphaning
 * targets, and caching a graph or query result under an IRI name on a named target. It also
 * refreshes, drops and lists cached datasets and reports their status, with the single-name status
 * call built on the batch one.
 */
package com.selrobex.drasator.cache.api;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedQuery;
import com.google.common.collect.Iterables;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public interface CacheAdminConnection extends AdminConnection {

    public void addTarget (CacheTarget target);
    public void addTarget (CacheTarget target, boolean useExistingDb);

    public void removeTarget (String name);

    public void orphanTarget (String name);

    public Collection<? extends CacheTarget> getTargets ();

    /**
     * refreshScript and database may be null here, while cacheQuery marks only database as
     * nullable.
     */
    public String cacheGraph (IRI name, @Nullable String refreshScript, @Nullable String database, String target,
                              IRI graph, boolean registerOnly);

    public String cacheQuery (IRI name, String refreshScript, @Nullable String database, String target,
                              String query);

    public void dropCache (IRI name);

    public Collection<? extends CachedGraph> getCachedGraphs ();

    public Collection<? extends CachedQuery> getCachedQueries ();

    public String refreshCache (IRI name);

    public List<CachedDatasetStatus> cacheStatus (Iterable<IRI> names);

    public default CachedDatasetStatus cacheStatus (IRI name) {
        // Wraps the name in a one-element set, calls the batch method and takes the last element
        // of the list; an empty list makes Iterables.getLast throw NoSuchElementException.
        return Iterables.getLast(cacheStatus(Collections.singleton(name)));
    }
}
