/*
 * Keeps a cache dataset registry in step across a cluster by mirroring cache targets, cached
 * graphs and cached queries into ZooKeeper as Turtle-encoded nodes under three persistent paths.
 * Write operations act on a local DefaultCachedDatasetRegistry delegate and create or delete the
 * matching ZooKeeper node, while watchers installed by init feed node additions and deletions back
 * into the delegate. Reads, refreshes and last-refreshed lookups go straight to the delegate. init
 * must run before the methods that use the Curator client, the kernel or the watcher handles,
 * since it is what sets them up.
 */
package com.selrobex.drasator.pack.cache;

import com.selrobex.common.base.Strings2;
import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.AbstractLicensedCachedDatasetRegistry;
import com.selrobex.drasator.cache.CacheLimit;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CacheTargetImpl;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.CachedDatasetRegistryStore;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.CachedGraphImpl;
import com.selrobex.drasator.cache.CachedQuery;
import com.selrobex.drasator.cache.CachedQueryImpl;
import com.selrobex.drasator.cache.DefaultCachedDatasetRegistry;
import com.selrobex.drasator.cache.queryindex.CachedQueryIndex;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicatedCachedDatasetRegistry extends AbstractLicensedCachedDatasetRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedCachedDatasetRegistry.class);
    private static final RDFFormat RDF_FORMAT = RDFFormats.TURTLE;

    private final DefaultCachedDatasetRegistry mDelegate;
    private final ServiceRegistry mServiceRegistry;

    private CuratorFactory mCuratorFactory;
    private CuratorFramework mCuratorFramework;
    /**
     * Stays null until init finishes its setup, and is what init checks to skip a second run.
     */
    private Kernel mKernel;

    /**
     * Handles returned by ZKUtils.watchPath for the three paths; they are only assigned in init,
     * and close closes each one.
     */
    private Closeable mZkTargetRegistry = null;
    private Closeable mZkCachedGraphRegistry = null;
    private Closeable mZkCachedQueryRegistry = null;

    @Inject
    public ReplicatedCachedDatasetRegistry(@Decorate final CachedDatasetRegistry theDelegate,
                                           final ServiceRegistry serviceRegistry,
                                           final CacheLimit cacheLimit,
                                           final CuratorFactory theCuratorFactory) {
        super(cacheLimit);
        // The cast is needed because the watcher callbacks call the delegate's internal add and
        // remove methods; an injected registry of another type fails here with ClassCastException.
        mDelegate = (DefaultCachedDatasetRegistry) theDelegate;
        mServiceRegistry = serviceRegistry;
        mCuratorFactory = theCuratorFactory;
    }

    @Override
    public void init(Kernel kernel) throws Exception {
        // A second call returns early, so paths are not rechecked and watchers are not installed
        // twice.
        if (mKernel != null) {
            return;
        }

        super.init(kernel);

        mKernel = kernel;
        // One Curator client per registry, built from the kernel configuration; close shuts it
        // down after the watchers.
        mCuratorFramework = mCuratorFactory.newCurator(kernel.getConfiguration());

        // First, ensure all required paths exist
        if (mCuratorFramework.checkExists().forPath("/drasator/cluster/4.3/cache/targets") == null) {
            try {
                mCuratorFramework.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.PERSISTENT)
                    .forPath("/drasator/cluster/4.3/cache/targets");
            } catch (KeeperException.NodeExistsException ignored) {
                // Another member may create the node between checkExists and create, so this race
                // counts as success and is only logged.
                LOGGER.debug("ZooKeeper path {} already exists", "/drasator/cluster/4.3/cache/targets");
            }
        }

        // Same check-then-create for the graphs path, creating parent containers if they are
        // absent.
        if (mCuratorFramework.checkExists().forPath("/drasator/cluster/4.3/cache/graphs") == null) {
            try {
                mCuratorFramework.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.PERSISTENT)
                    .forPath("/drasator/cluster/4.3/cache/graphs");
            } catch (KeeperException.NodeExistsException ignored) {
                LOGGER.debug("ZooKeeper path {} already exists", "/drasator/cluster/4.3/cache/graphs");
            }
        }

        // Same check-then-create for the queries path.
        if (mCuratorFramework.checkExists().forPath("/drasator/cluster/4.3/cache/queries") == null) {
            try {
                mCuratorFramework.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.PERSISTENT)
                    .forPath("/drasator/cluster/4.3/cache/queries");
            } catch (KeeperException.NodeExistsException ignored) {
                LOGGER.debug("ZooKeeper path {} already exists", "/drasator/cluster/4.3/cache/queries");
            }
        }

        // All required paths exist at this point, install watcher callbacks on our required paths

        final UnaryOperator<String> pathToCtName = (s) -> Strings2.urlDecode(s.replaceAll("/drasator/cluster/4.3/cache/targets/", ""));
        // Each converter strips its path prefix and URL-decodes the rest, recovering the name that
        // the write methods URL-encoded into the node path; for example ".../cache/graphs/abc"
        // yields "abc" before decoding.
        final UnaryOperator<String> graphPathToCgName = (s) -> Strings2.urlDecode(s.replaceAll("/drasator/cluster/4.3/cache/graphs/", ""));
        final UnaryOperator<String> queryPathToCqName = (s) -> Strings2.urlDecode(s.replaceAll("/drasator/cluster/4.3/cache/queries/", ""));

        // Target node data is parsed from Turtle and added to the delegate; a deleted node removes
        // the decoded target name and its caches from the delegate.
        mZkTargetRegistry = ZKUtils.watchPath(mCuratorFramework,
                                      "/drasator/cluster/4.3/cache/targets",
                                      (path, data) -> mDelegate.addTargetInternal(targetFromRdfBytes(data)),
                                      (path) -> mDelegate.removeTargetAndCachesFromRegistry(pathToCtName.apply(path)));

        // The target map is fetched from the delegate on each callback, so graph data resolves its
        // target by name against the targets known at that moment; a deletion drops the dataset
        // named by the decoded path as an IRI.
        mZkCachedGraphRegistry = ZKUtils.watchPath(mCuratorFramework,
                                           "/drasator/cluster/4.3/cache/graphs",
                                           (path, data) -> mDelegate.addCachedGraphInternal(cachedGraphFromRdfBytes(data, mDelegate.getTargetsByName()::get)),
                                           (path) -> mDelegate.dropCachedDataset(Values.iri(graphPathToCgName.apply(path))));

        mZkCachedQueryRegistry = ZKUtils.watchPath(mCuratorFramework,
                                           "/drasator/cluster/4.3/cache/queries",
                                           (path, data) -> {
                                               // The plan is rebuilt on this member from the
                                               // database and query text, using the kernel passed
                                               // to init and the service registry.
                                               final CachedQueryImpl cq = cachedQueryFromRdfBytes(data, mDelegate.getTargetsByName()::get, (db, queryStr) -> CachedDatasetRegistry.planFor(kernel, db, queryStr, mServiceRegistry));
                                               // A query already known by name, such as one this
                                               // member registered through cacheQuery before
                                               // writing its node, is not added again, so the
                                               // existing local entry is kept.
                                               if (!mDelegate.getCachedQueriesByName().containsKey(cq.getName())) {
                                                   mDelegate.addCachedQueryInternal(cq);
                                               }
                                           },
                                           (path) -> mDelegate.dropCachedDataset(Values.iri(queryPathToCqName.apply(path))));
    }

    @Override
    public void close() {
        // The watchers are closed before the Curator client; each IOException is logged so the
        // remaining closes still run.
        try {
            mZkTargetRegistry.close();
        } catch (IOException theE) {
            LOGGER.warn("Error closing cache target registry", theE);
        }

        try {
            mZkCachedGraphRegistry.close();
        } catch (IOException theE) {
            LOGGER.warn("Error closing cached graph registry", theE);
        }

        try {
            mZkCachedQueryRegistry.close();
        } catch (IOException theE) {
            LOGGER.warn("Error closing cached query registry", theE);
        }

        mCuratorFramework.close();

        // The delegate is closed last, after replication input has been shut down.
        mDelegate.close();
    }

    /**
     * The delegate caches the graph locally first, and only then is the ZooKeeper node written. If
     * the write fails, the DrasatorException is raised after the local cache already exists.
     */
    @Override
    public long cacheGraph(final IRI cacheName,
                           final @Nullable String database,
                           final @Nullable String refreshScript,
                           final CacheTarget ct,
                           final IRI graphName,
                           final @Nullable DatabaseConnection conn,
                           final boolean registerOnly) {
        final long count = mDelegate.cacheGraph(cacheName, database, refreshScript, ct, graphName, conn, registerOnly);
        // Rebuilds the graph description for serialization; a null database is stored as the empty
        // string.
        final CachedGraphImpl cg = new CachedGraphImpl(cacheName, database == null ? "" : database, refreshScript, ct, graphName);

        try {
            // The node name is the URL-encoded cache IRI, the same path dropCachedDataset deletes
            // and the graph watcher decodes.
            final String cacheGraphPath = "/drasator/cluster/4.3/cache/graphs/" + Strings2.urlEncode(cg.getName().toString());

            // No parent creation is requested, so this relies on init having created the graphs
            // path. An existing node with the same name ends in a DrasatorException.
            mCuratorFramework.create()
                    .withMode(CreateMode.PERSISTENT)
                    .forPath(cacheGraphPath, cachedGraphToRdfBytes(cg));

            LOGGER.debug("Created cached graph node in ZooKeeper: {}", cacheGraphPath);

            return count;
        } catch (Exception e) {
            // Every failure is rethrown unchecked, so callers see a DrasatorException with the
            // original exception as its cause.
            throw new DrasatorException(e);
        }
    }

    @Override
    public long cacheQuery(final IRI cacheName, final String database, final String refreshScript, final CacheTarget ct, final String query, final DatabaseConnection conn) {
        // Same order as cacheGraph: the delegate caches locally, then the node is written, so a
        // ZooKeeper failure is thrown after local caching has already succeeded.
        final long count = mDelegate.cacheQuery(cacheName, database, refreshScript, ct, query, conn);
        // Plans the query with the kernel stored by init, so init must have run first.
        final CachedQueryImpl cq = new CachedQueryImpl(cacheName, database, refreshScript, ct, query, CachedDatasetRegistry.planFor(mKernel, database, query, mServiceRegistry));

        try {
            final String cacheQueryPath = "/drasator/cluster/4.3/cache/queries/" + Strings2.urlEncode(cq.getName().toString());

            // No parent creation is requested; this relies on the queries path created in init,
            // and an existing node of the same name makes the create fail.
            mCuratorFramework.create()
                .withMode(CreateMode.PERSISTENT)
                .forPath(cacheQueryPath, cachedQueryToRdfBytes(cq));
            LOGGER.debug("Created cached query node in ZooKeeper: {}", cacheQueryPath);

            return count;
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    /*
        Delegating methods ahoy!
     */

    @Override
    public Map<IRI, CachedGraphImpl> getCachedGraphs(final String database) {
        // Read methods use only the delegate's local state, which the watchers update from
        // ZooKeeper; none of them contacts ZooKeeper.
        return mDelegate.getCachedGraphs(database);
    }

    @Override
    public Collection<CacheTargetImpl> getTargets() {
        return mDelegate.getTargets();
    }

    @Override
    public long targetCount() {
        return mDelegate.targetCount();
    }

    @Override
    public CachedQueryIndex getQueryIndex() {
        return mDelegate.getQueryIndex();
    }

    @Override
    public Collection<? extends CachedQuery> getCachedQueries() {
        return mDelegate.getCachedQueries();
    }

    @Override
    public Collection<? extends CachedGraph> getCachedGraphs() {
        return mDelegate.getCachedGraphs();
    }

    @Override
    public Map<String, CacheTargetImpl> getTargetsByName() {
        return mDelegate.getTargetsByName();
    }

    @Override
    public Map<IRI, CachedQueryImpl> getCachedQueriesByName() {
        return mDelegate.getCachedQueriesByName();
    }

    @Override
    public CachedGraphImpl getCachedGraph(final IRI cachedDatasetName) {
        return mDelegate.getCachedGraph(cachedDatasetName);
    }


    @Override
    public void dropCachedDataset(final IRI cachedDatasetName) {
        // Only the ZooKeeper nodes are deleted here; the local drop is left to the removal
        // callbacks that init installed for the graph and query paths.
        Exception exception = null;
        // A name may belong to a query or a graph, so both node paths are tried, each with the
        // same URL-encoded name.
        final String cacheQueryPath = "/drasator/cluster/4.3/cache/queries/" + Strings2.urlEncode(cachedDatasetName.toString());

        try {
            mCuratorFramework.delete().forPath(cacheQueryPath);
        } catch (KeeperException.NoNodeException e) {
            // A missing node is expected for whichever kind the name is not, and is only logged.
            LOGGER.debug("There is no cached query node in ZooKeeper: {}", cacheQueryPath);
        } catch (Exception e) {
            exception = e;
        }

        final String cacheGraphPath = "/drasator/cluster/4.3/cache/graphs/" + Strings2.urlEncode(cachedDatasetName.toString());
        try {
            mCuratorFramework.delete().forPath(cacheGraphPath);
        } catch (KeeperException.NoNodeException e) {
            LOGGER.debug("There is no cached graph node in ZooKeeper: {}", cacheGraphPath);
        } catch (Exception e) {
            // The first failure is kept as the cause and a later one is attached as suppressed;
            // for example, if both deletes fail, the graph failure rides on the query failure.
            if (exception == null) {
                exception = e;
            } else {
                exception.addSuppressed(e);
            }
        }

        // Thrown only after both deletes were attempted, so one failing path does not block the
        // other.
        if (exception != null) {
            throw new DrasatorException(exception);
        }
    }

    /**
     * Adds a newly created target to the default registry and to ZooKeeper
     *
     * @param ct target
     */
    @Override
    public void addTarget(final CacheTargetImpl ct) {
        // The one-argument form always creates the cache database, since useExistingDatabase is
        // false.
        addTarget(ct, false);
    }

    public void addTarget(final CacheTargetImpl ct, boolean useExistingDatabase) {
        super.addTarget(ct);
        // With useExistingDatabase true, an existing cache database is reused and only a missing
        // one is created; with false, createCacheDb always runs.
        if (!useExistingDatabase || !ct.hasCacheDb()) {
            ct.createCacheDb();
        }

        try {
            // The node is written only after the cache database step, so if createCacheDb throws
            // no node is created; a write failure, including an existing node for this name,
            // becomes a DrasatorException.
            mCuratorFramework.create().withMode(CreateMode.PERSISTENT).forPath("/drasator/cluster/4.3/cache/targets/" + Strings2.urlEncode(ct.getName()), targetToRdfBytes(ct));
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    public CacheTargetImpl addOrGetLocalTarget() {
        // Purely local: no ZooKeeper node is written for the target returned here.
        return mDelegate.addOrGetLocalTarget();
    }

    @Override
    public void removeTarget(final String name, final boolean clearCache) {
        // A failed drop is logged rather than thrown so that the cluster deregistration below
        // still runs.
        if (clearCache) {
            try {
                mDelegate.dropCacheDbForTarget(name);
            } catch (Exception e) {
                LOGGER.error("Failed to drop cache db. Cached datasets must be manually deleted from target", e);
            }
        }

        try {
            // Deleting the node is this method's only registry change; the target watcher's
            // removal callback is what removes the target and its caches from the delegate, and a
            // failure here is logged, not thrown.
            mCuratorFramework.delete().forPath("/drasator/cluster/4.3/cache/targets/" + Strings2.urlEncode(name));
        } catch (Exception e) {
            LOGGER.error("Failed to de-register cache target in cluster. Orphaned registry contents may persist", e);
        }
    }

    @Override
    public long refresh(IRI cachedDatasetName, @Nullable DatabaseConnection conn) {
        // Refresh runs on the delegate only and writes nothing to ZooKeeper.
        return mDelegate.refresh(cachedDatasetName, conn);
    }

    @Override
    public XMLGregorianCalendar getLastRefreshed(IRI cachedDatasetName) {
        return mDelegate.getLastRefreshed(cachedDatasetName);
    }

    private static byte[] targetToRdfBytes(final CacheTarget ct) {
        final Set<Statement> rdf = CachedDatasetRegistryStore.Persistence.targetToRdf(ct);
        // Statements are written as Turtle and stored as UTF-8 bytes, the same format and charset
        // the parsing helpers below read.
        return rdfToString(rdf).getBytes(Charsets.UTF_8);
    }

    private static byte[] cachedQueryToRdfBytes(final CachedQuery cq) {
        final Set<Statement> rdf = CachedDatasetRegistryStore.Persistence.cachedQueryToRdf(cq);
        return rdfToString(rdf).getBytes(Charsets.UTF_8);
    }

    private static byte[] cachedGraphToRdfBytes(final CachedGraph cg) {
        final Set<Statement> rdf = CachedDatasetRegistryStore.Persistence.cachedGraphToRdf(cg);
        return rdfToString(rdf).getBytes(Charsets.UTF_8);
    }

    /**
     * The three ToRdfBytes helpers share this writer, so changing RDF_FORMAT changes what every
     * node holds and what the parsers must read.
     */
    private static String rdfToString(final Set<Statement> rdf) {
        return RDFWriters.toString(rdf, RDF_FORMAT);
    }

    /**
     * A parse failure surfaces as DrasatorException inside the watcher callback.
     */
    private static CacheTargetImpl targetFromRdfBytes(final byte[] bytes) {
        try {
            // Bytes are decoded as UTF-8 and parsed as Turtle; an IOException from parsing is
            // rethrown unchecked.
            final Set<Statement> rdf = RDFParsers.read(new String(bytes, Charsets.UTF_8), RDF_FORMAT);
            return CachedDatasetRegistryStore.Persistence.rdfToTarget(rdf.iterator());
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    private static CachedQueryImpl cachedQueryFromRdfBytes(final byte[] bytes,
                                                           final Function<String, CacheTargetImpl> targetMap,
                                                           final BiFunction<String, String, Plan> dbAndQueryToPlan) {
        try {
            final Set<Statement> rdf = RDFParsers.read(new String(bytes, Charsets.UTF_8), RDF_FORMAT);
            // targetMap resolves target names found in the RDF, and dbAndQueryToPlan turns the
            // database and query text into a plan.
            return CachedDatasetRegistryStore.Persistence.rdfToCachedQuery(rdf.iterator(), targetMap, dbAndQueryToPlan);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    private static CachedGraphImpl cachedGraphFromRdfBytes(final byte[] bytes, final Function<String, CacheTargetImpl> targetMap) {
        try {
            final Set<Statement> rdf = RDFParsers.read(new String(bytes, Charsets.UTF_8), RDF_FORMAT);
            // Graph data needs only the target lookup, no plan; an IOException is rethrown as
            // DrasatorException.
            return CachedDatasetRegistryStore.Persistence.rdfToCachedGraph(rdf.iterator(), targetMap);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
