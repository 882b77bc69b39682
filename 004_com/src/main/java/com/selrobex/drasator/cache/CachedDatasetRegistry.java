/*
 * Contract for the registry that keeps cached graphs and cached queries on named cache targets,
 * plus a static helper that plans a query against a database. init and close do nothing by
 * default. cacheGraph, cacheQuery and refresh return counts, which the accessor reports as triples
 * or solutions.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.cache.queryindex.CachedQueryIndex;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.security.ShiroUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;

public interface CachedDatasetRegistry extends AutoCloseable {

    public static Plan planFor(Kernel kernel, String db, String query, ServiceRegistry serviceRegistry) {
        // Namespaces are read as a newly created super user, so the caller's own permissions do
        // not block reading the database options.
        Collection<Namespace> namespaces = ShiroUtils.executeAs(ShiroUtils.createSuperUser(kernel.getSecurityManager()),
                () -> kernel.getAllOptions(db).get(DatabaseOptions.NAMESPACES));
        PlanContext planCtx = PlanContext.builder()
                .services(serviceRegistry)
                .namespaces(namespaces)
                .setAll(Plans.defaults())
                .set(ConnectionContext.DATABASE_NAME, db)
                .build();
        try {
            return planCtx.planFor(query);
        }
        catch (PlanException e) {
            // PlanException is rethrown as DrasatorException, with its message folded into the
            // text.
            throw new DrasatorException("Cannot plan the cached query: " + e.getMessage(), e);
        }
    }

    default void init(Kernel kernel) throws Exception {
    }

    @Override
    default void close() {
    }

    /**
     * database and conn may be null; the accessor passes both as null when no database is given.
     */
    long cacheGraph(IRI cachedDatasetName, @Nullable String database, @Nullable String refreshScript, CacheTarget target, IRI graphName, @Nullable DatabaseConnection conn);

    long cacheQuery(IRI cachedDatasetName, String database, String refreshScript, CacheTarget target, String query, DatabaseConnection conn);

    Map<IRI, CachedGraphImpl> getCachedGraphs(String database);

    Collection<CacheTargetImpl> getTargets();

    /**
     * The licensed base class compares targetCount() + 1 with the limit before adding a target.
     */
    long targetCount();

    CachedQueryIndex getQueryIndex();

    Collection<? extends CachedQuery> getCachedQueries();

    Collection<? extends CachedGraph> getCachedGraphs();

    Map<String, CacheTargetImpl> getTargetsByName();

    Map<IRI, CachedQueryImpl> getCachedQueriesByName();

    CachedGraphImpl getCachedGraph(IRI cachedDatasetName);

    void dropCachedDataset(IRI cachedDatasetName);

    void addTarget(CacheTargetImpl ct);

    /**
     * The accessor calls this when the name localhost has no registered target.
     */
    CacheTargetImpl addOrGetLocalTarget();

    void removeTarget(String name, boolean force);

    /**
     * conn is null when a cached graph has an empty database name.
     */
    long refresh(IRI cachedDatasetName, @Nullable DatabaseConnection conn);

    XMLGregorianCalendar getLastRefreshed(IRI cachedDatasetName);
}
