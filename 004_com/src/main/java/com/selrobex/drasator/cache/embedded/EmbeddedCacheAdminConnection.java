/*
 * Adds cache administration on top of an existing kernel admin connection. Ordinary admin calls go
 * to the wrapped connection through the delegating base class. Target and cached-dataset
 * bookkeeping is forwarded to the shared registry. The cache, refresh and status operations are
 * handed to default methods inherited from CachedDatasetRegistryAccessor, with this class
 * supplying the registry and kernel.
 */
package com.selrobex.drasator.cache.embedded;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CacheTargetImpl;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.CachedDatasetRegistryAccessor;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedQuery;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.security.ShiroUtils;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;

public class EmbeddedCacheAdminConnection extends DelegatingAdminConnection implements CacheAdminConnection, CachedDatasetRegistryAccessor {

    private final Kernel mKernel;

    private final CachedDatasetRegistry mRegistry;

    /**
     * Protected, so it is built by EmbeddedCacheAdminConnectionView, which passes in its single
     * injected kernel and registry; every wrapper it creates therefore shares the same registry.
     */
    protected EmbeddedCacheAdminConnection(KernelAdminConnection adminConnection, Kernel kernel, CachedDatasetRegistry registry) {
        super(adminConnection);
        mKernel = kernel;
        mRegistry = registry;
    }

    @Override
    public void addTarget(CacheTarget ct) {
        mRegistry.addTarget(CacheTargetImpl.from(ct));
    }

    @Override
    public void removeTarget(String name) {
        // removeTarget and orphanTarget make the same registry call and differ only in this
        // boolean: true here, false in orphanTarget.
        mRegistry.removeTarget(name, true);
    }

    @Override
    public void orphanTarget(String name) {
        mRegistry.removeTarget(name, false);
    }

    @Override
    public Collection<? extends CacheTarget> getTargets() {
        return mRegistry.getTargets();
    }

    /**
     * Runs the action against a database connection inside the wrapped connection's call, under
     * the Shiro subject current at that moment. The subject is wrapped by withoutLogout first.
     */
    public <T> T withConn(final String database, final Function<DatabaseConnection, T> action){
        return ((KernelAdminConnection) delegate()).call(() -> ShiroUtils.executeAs(ShiroUtils.withoutLogout(SecurityUtils.getSubject()), () -> {
            // Try-with-resources closes the connection once the action returns or throws, so the
            // action must not keep the connection or use it afterwards.
            try (DatabaseConnection conn = mKernel.getConnection(database, Kernel.NO_TX, false, true)) {
                return action.apply(conn);
            }
        }));
    }

    @Override
    public CachedDatasetRegistry getRegistry() {
        return mRegistry;
    }

    @Override
    public Kernel getKernel() {
        return mKernel;
    }


    @Override
    public void dropCache(IRI cachedDatasetName) {
        mRegistry.dropCachedDataset(cachedDatasetName);
    }

    @Override
    public Collection<? extends CachedGraph> getCachedGraphs() {
        return mRegistry.getCachedGraphs();
    }

    @Override
    public Collection<? extends CachedQuery> getCachedQueries() {
        return mRegistry.getCachedQueries();
    }

    @Override
    public String refreshCache(IRI cachedDatasetName) {
        // The explicit Interface.super call selects the accessor's default implementation;
        // cacheGraph and cacheQuery below do the same.
        return CachedDatasetRegistryAccessor.super.refresh(cachedDatasetName);
    }

    @Override
    public List<CachedDatasetStatus> cacheStatus(@Nullable Iterable<IRI> cachedDatasetNames) {
        // The names, which may be null, are passed unchanged to the inherited status method.
        return status(cachedDatasetNames);
    }

    @Override
    public String cacheGraph(IRI cachedDatasetName, @Nullable String database, @Nullable String refreshScript, String targetName, IRI graphName) {
        return CachedDatasetRegistryAccessor.super.cacheGraph(cachedDatasetName, database, refreshScript, targetName, graphName);
    }

    @Override
    public String cacheQuery(IRI cachedDatasetName, String database, @Nullable String refreshScript, String targetName, String query) {
        return CachedDatasetRegistryAccessor.super.cacheQuery(cachedDatasetName, database, refreshScript, targetName, query);
    }
}
