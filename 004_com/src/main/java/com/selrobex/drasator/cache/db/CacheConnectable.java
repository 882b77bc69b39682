/*
 * Exposes the cache as a connectable database: each instance keeps a database name and the shared
 * cached-dataset and service registries, and every opened connection is a new
 * CacheConnectableConnection handed those same three values, so connections share cache state
 * rather than owning it.
 */
package com.selrobex.drasator.cache.db;

import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;

public class CacheConnectable implements Connectable {
    private final String mName;

    private final CachedDatasetRegistry mCachedDatasetRegistry;
    private final ServiceRegistry mServiceRegistry;

    public CacheConnectable(String name, CachedDatasetRegistry cachedDatasetRegistry, ServiceRegistry serviceRegistry) {
        this.mName = name;
        this.mCachedDatasetRegistry = cachedDatasetRegistry;
        this.mServiceRegistry = serviceRegistry;
    }

    /**
     * Nothing to set up or release here; all cache state lives in the injected registries.
     */
    @Override
    public void initialize() throws Exception {
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public CacheConnectableConnection openConnection(ConnectionContext context) throws Exception {
        return new CacheConnectableConnection(mName, mCachedDatasetRegistry, mServiceRegistry);
    }
}
