/*
 * Keeps cache-target, cached-graph and cached-query registrations in step across a cluster by
 * mirroring them into ZooKeeper and feeding ZooKeeper changes into a local
 * DefaultCachedDatasetRegistry delegate. The write methods (cacheGraph, cacheQuery, addTarget)
 * first do their local work and then create a persistent node. The node's name is the URL-encoded
 * entry name and its data is the entry serialized as UTF-8 Turtle. The watchers started in init
 * parse that data back into delegate entries, and their removal callbacks drop delegate entries
 * when nodes are deleted. Read methods go straight to the delegate. init must run before any other
 * method, because they all use the Curator client it opens.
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
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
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
import java.io.UncheckedIOException;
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

/**
 * A replicated version of CachedDatasetRegistry, which uses ZK to sync
 * up all nodes in a cluster.
 */
public class ReplicatedCachedDatasetRegistry extends AbstractLicensedCachedDatasetRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedCachedDatasetRegistry.class);

    /**
     * Every node payload is written and parsed in this one format, so the serializers and parsers
     * below stay compatible.
     */
    private static final RDFFormat RDF_FORMAT = RDFFormats.TURTLE;
    /**
     * Assigned only in init. Every ZooKeeper read, write and watch in this class goes through this
     * client.
     */
    private CuratorFramework mCuratorFramework;
    /**
     * Stays null until init runs. init's precondition uses it as its run-once flag.
     */
    private Kernel mKernel;
    /**
     * Holds the in-memory registry state. All reads and all watcher callbacks act on it.
     */
    private final DefaultCachedDatasetRegistry mDelegate;

    private final ServiceRegistry mServiceRegistry;

    /**
     * These are the handles of the three watchers started in init. close() closes each one that is
     * non-null.
     */
    private Closeable mZkTargetRegistry = null;
    private Closeable mZkCachedGraphRegistry = null;
    private Closeable mZkCachedQueryRegistry = null;

    @Inject
    public ReplicatedCachedDatasetRegistry(@Decorate CachedDatasetRegistry theDelegate, ServiceRegistry serviceRegistry, CacheLimit cacheLimit) {
        super(cacheLimit);
        // The cast requires the @Decorate binding to provide a DefaultCachedDatasetRegistry, as
        // CacheTargetModule binds it. Any other implementation makes construction throw
        // ClassCastException.
        mDelegate = (DefaultCachedDatasetRegistry) theDelegate;
        mServiceRegistry = serviceRegistry;
    }

    @Override
    public void init(Kernel kernel) throws Exception {
        // init may run only once; a second call fails this check. Every other method uses the
        // Curator client opened here. close() skips any watcher handle that is still null because
        // init did not complete.
        Preconditions.checkState(mKernel == null);
        mKernel = kernel;
        mCuratorFramework = ZKUtils.initSecondaryZookeeper(kernel.getConfiguration());

        // The three parent paths are made up front, together with any missing ancestors, so the
        // watchers have a path to watch and the later create() calls have a parent.
        mCuratorFramework.createContainers("/drasator/cluster/4.3/cache/targets");
        mCuratorFramework.createContainers("/drasator/cluster/4.3/cache/graphs");
        mCuratorFramework.createContainers("/drasator/cluster/4.3/cache/queries");

        // This reverses the write-side naming: it strips the parent prefix and URL-decodes the
        // rest. For example, the node "…/targets/" + urlEncode(name) maps back to name, which is
        // the key removeTargetAndCachesFromRegistry expects.
        UnaryOperator<String> pathToCtName = s ->
                Strings2.urlDecode(s
                          .replaceAll("/drasator/cluster/4.3/cache/targets/", ""));
        UnaryOperator<String> graphPathToCgName = s ->
                Strings2.urlDecode(s.replaceAll("/drasator/cluster/4.3/cache/graphs/", ""));
        UnaryOperator<String> queryPathToCqName = s ->
                Strings2.urlDecode(s.replaceAll("/drasator/cluster/4.3/cache/queries/", ""));

        // Specifies what action to take on the local registry when ZooKeeper
        // says that something is added/removed to ZK related to cache targets,
        // cached graphs, and cached queries in the current cluster.
        mZkTargetRegistry = ZKUtils.
                watchPath(mCuratorFramework,
                          "/drasator/cluster/4.3/cache/targets",
                          (path, data) -> mDelegate
                                  .addTargetInternal(targetFromRdfBytes(data)),
                          path -> mDelegate
                                  .removeTargetAndCachesFromRegistry(pathToCtName
                                                                             .apply(path)));

        // Each graph's target is looked up by name in the delegate's current target map. Map.get
        // gives null for a target the delegate does not yet hold. On removal the node name is
        // decoded into an IRI and dropped from the delegate.
        mZkCachedGraphRegistry = ZKUtils.
                watchPath(mCuratorFramework,
                          "/drasator/cluster/4.3/cache/graphs",
                          (path, data) -> mDelegate.addCachedGraphInternal(
                                  cachedGraphFromRdfBytes(data, mDelegate
                                          .getTargetsByName()::get)),
                          path -> mDelegate.dropCachedDataset(Values.iri(graphPathToCgName
                                                                                 .apply(path)))
                         );
        mZkCachedQueryRegistry = ZKUtils.
                watchPath(mCuratorFramework,
                          "/drasator/cluster/4.3/cache/queries",
                          (path, data) -> {
                              // The plan is not stored in ZooKeeper. It is rebuilt here from the
                              // stored database and query string, using the kernel passed to init
                              // and this node's service registry.
                              final CachedQueryImpl cq =
                                      cachedQueryFromRdfBytes(data,
                                                              mDelegate.getTargetsByName()::get,
                                                              (db, queryStr) -> CachedDatasetRegistry.planFor(kernel, db,
                                                                                        queryStr,
                                                                                        mServiceRegistry));
                              // A query already held under the same name is not added again.
                              if (!mDelegate.getCachedQueriesByName().
                                      containsKey(cq.getName())) {
                                  mDelegate.addCachedQueryInternal(cq);
                              }
                          },
                          path -> mDelegate.dropCachedDataset(Values.iri(queryPathToCqName
                                                                                 .apply(path)))
                         );
    }

    @Override
    public void close() {
        // Each watcher is closed in its own try, so an IOException from one is only logged and the
        // rest still close. The Curator client and the delegate are closed last.
        try {
            if (mZkTargetRegistry != null) {
                mZkTargetRegistry.close();
            }
        }
        catch (IOException theE) {
            LOGGER.warn("Error closing cache target registry", theE);
        }
        try {
            if (mZkCachedGraphRegistry != null) {
                mZkCachedGraphRegistry.close();
            }
        }
        catch (IOException theE) {
            LOGGER.warn("Error closing cached graph registry", theE);
        }
        try {
            if (mZkCachedQueryRegistry != null) {
                mZkCachedQueryRegistry.close();
            }
        }
        catch (IOException theE) {
            LOGGER.warn("Error closing cached query registry", theE);
        }
        mCuratorFramework.close();
        mDelegate.close();
    }

    @Override
    public long cacheGraph(IRI name, @Nullable String database,
                           @Nullable String refreshScript, CacheTarget target,
                           IRI graph,
                           @Nullable DatabaseConnection theConn) {
        // The data is cached through the delegate first. The ZooKeeper node is written only if
        // that returns, so a caching failure leaves the cluster registry unchanged.
        long count = mDelegate.cacheGraph(name, database, refreshScript, target, graph, theConn);

        // Once the data is cached to the cache target, update the ZK cache graph registry locations
        CachedGraphImpl cg =
                new CachedGraphImpl(name, database, refreshScript, target, graph);
        try {
            // The node name is the URL-encoded dataset IRI, the same form dropCachedDataset builds
            // and the graph watcher decodes.
            String cacheGraphPath = "/drasator/cluster/4.3/cache/graphs/" +
                                    Strings2.urlEncode(cg.getName().toString());

            // The node is PERSISTENT, so the entry outlives this client's session. Any ZooKeeper
            // error here, such as a node of that name already existing, is rethrown as a
            // DrasatorException, while the delegate keeps the data it has already cached.
            mCuratorFramework.create().withMode(CreateMode.PERSISTENT).
                    forPath(cacheGraphPath, cachedGraphToRdfBytes(cg));
            LOGGER.debug("Created cached graph node in ZooKeeper: {}", cacheGraphPath);
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }

        return count;
    }

    @Override
    public long cacheQuery(IRI name, String database, String refreshScript,
                           CacheTarget target, String query,
                           DatabaseConnection theConn) {
        // The plan uses mKernel, so this depends on init having run. The same plan inputs are
        // stored so the query watcher can rebuild the plan on read.
        long count = mDelegate.cacheQuery(name, database, refreshScript, target, query, theConn);
        //create the query plan
        CachedQueryImpl cq =
                new CachedQueryImpl(name, database, refreshScript, target, query, CachedDatasetRegistry.planFor(mKernel,
                                                                                           database,
                                                                                           query,
                                                                                           mServiceRegistry));
        try {
            String cacheQueryPath = "/drasator/cluster/4.3/cache/queries/" +
                                    Strings2.urlEncode(cq.getName().toString());
            // Like cacheGraph, a failure to write the node is wrapped and thrown after the
            // delegate has already cached the query.
            mCuratorFramework.create().withMode(CreateMode.PERSISTENT).
                    forPath(cacheQueryPath, cachedQueryToRdfBytes(cq));
            LOGGER.debug("Created cached query node in ZooKeeper: {}", cacheQueryPath);
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }

        return count;
    }

    @Override
    public Map<IRI, CachedGraphImpl> getCachedGraphs(String db) {
        // Read methods from here on return the delegate's state unchanged. Entries published by
        // other nodes appear in it only through the watchers.
        return mDelegate.getCachedGraphs(db);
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
    public CachedGraphImpl getCachedGraph(IRI theCachedDatasetName) {
        return mDelegate.getCachedGraph(theCachedDatasetName);
    }

    @Override
    public void dropCachedDataset(IRI theCachedDatasetName) {
        // The first failure is kept and a later one is attached as suppressed, so both deletes are
        // always attempted before anything is thrown.
        Exception exception = null;

        // The same encoded name is tried under both queries and graphs. A missing node is logged
        // only at debug level, so dropping a graph that has no query node of that name succeeds.
        String cacheQueryPath = "/drasator/cluster/4.3/cache/queries/" +
                                Strings2.urlEncode(theCachedDatasetName.toString());

        try {
            mCuratorFramework.delete().forPath(cacheQueryPath);
        }
        catch (KeeperException.NoNodeException noNodeException) {
            LOGGER.debug("There is no cached query node in ZooKeeper: {}", cacheQueryPath);
        }
        catch (Exception e) {
            exception = e;
        }

        String cacheGraphPath = "/drasator/cluster/4.3/cache/graphs/" +
                                Strings2.urlEncode(theCachedDatasetName.toString());
        try {
            mCuratorFramework.delete().forPath(cacheGraphPath);
        }
        catch (KeeperException.NoNodeException noNodeException) {
            LOGGER.debug("There is no cached graph node in ZooKeeper: {}", cacheGraphPath);
        }
        catch (Exception e) {
            if (exception == null) {
                exception = e;
            }
            else {
                exception.addSuppressed(e);
            }
        }

        if (exception != null) {
            // Error while dropping the cached query or cached graph node
            throw new DrasatorException(exception);
        }
    }

    @Override
    public void addTarget(CacheTargetImpl target) {
        // If the parent's addTarget throws, createCacheDb is not called and no node is written.
        super.addTarget(target);
        // Make sure there is a database to register caches to on the cache target
        target.createCacheDb();
        try {
            // This method never calls the delegate itself. The target reaches it through the
            // targets watcher's add callback, which parses these bytes.
            mCuratorFramework.create().withMode(CreateMode.PERSISTENT).
                    forPath("/drasator/cluster/4.3/cache/targets/" +
                            Strings2.urlEncode(target.getName()),
                            targetToRdfBytes(target));
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    public CacheTargetImpl addOrGetLocalTarget() {
        // The local target is fetched or added only in the delegate. No ZooKeeper node is written
        // for it here.
        return mDelegate.addOrGetLocalTarget();
    }

    @Override
    public void removeTarget(String targetName, boolean dropCacheDb) {
        if (dropCacheDb) {
            try {
                // A failure to drop the database is logged and removal continues, so the registry
                // entry still goes away.
                mDelegate.dropCacheDbForTarget(targetName);
            }
            catch (Exception e) {
                // Just report the failure and carry on, the registry entry will still be deleted
                LOGGER.error(
                             "Failed to drop cache db. Cached datasets must be manually deleted from target",
                             e);
            }
        }
        try {
            // A delete failure is also only logged, so removeTarget does not throw from either
            // step. The delegate drops the target and its caches through the targets watcher's
            // removal callback.
            mCuratorFramework.delete().
                    forPath("/drasator/cluster/4.3/cache/targets/" + Strings2.urlEncode(targetName));
        }
        catch (Exception e) {
            LOGGER.error("Failed to de-register cache target in cluster. Orphaned registry contents may persist",
                         e);
        }
    }

    @Override
    public long refresh(IRI theCachedDatasetName, @Nullable DatabaseConnection theConn) {
        // A refresh is run by the delegate only and nothing is written to ZooKeeper.
        return mDelegate.refresh(theCachedDatasetName, theConn);
    }

    @Override
    public XMLGregorianCalendar getLastRefreshed(IRI name) {
        return mDelegate.getLastRefreshed(name);
    }

    /**
     * These three serializers share one pipeline: entry to RDF statements through the store's
     * Persistence helpers, then a Turtle string, then UTF-8 bytes. Each has a matching parser
     * below.
     */
    private static byte[] targetToRdfBytes(CacheTarget theTarget) {
        final Set<Statement> rdf =
                CachedDatasetRegistryStore.Persistence.targetToRdf(theTarget);
        return rdfToString(rdf).getBytes(Charsets.UTF_8);
    }

    private static byte[] cachedQueryToRdfBytes(CachedQuery theQuery) {
        final Set<Statement> rdf =
                CachedDatasetRegistryStore.Persistence.cachedQueryToRdf(theQuery);
        return rdfToString(rdf).getBytes(Charsets.UTF_8);
    }

    private static byte[] cachedGraphToRdfBytes(CachedGraph theGraph) {
        final Set<Statement> rdf =
                CachedDatasetRegistryStore.Persistence.cachedGraphToRdf(theGraph);
        return rdfToString(rdf).getBytes(Charsets.UTF_8);
    }

    private static String rdfToString(Set<Statement> theStmts) {
        return RDFWriters.toString(theStmts, RDF_FORMAT);
    }

    /**
     * These run inside watcher callbacks. A parse failure surfaces there as a DrasatorException.
     */
    private static CacheTargetImpl targetFromRdfBytes(byte[] theBytes) {
        // The bytes are decoded as UTF-8 to match the writer side. Only UncheckedIOException is
        // wrapped; other exceptions from parsing or mapping pass through unchanged.
        try {
            final Set<Statement> rdf =
                    RDFParsers.read(new String(theBytes, Charsets.UTF_8), RDF_FORMAT);
            return CachedDatasetRegistryStore.Persistence.rdfToTarget(rdf.iterator());
        }
        catch (UncheckedIOException theE) {
            throw new DrasatorException(theE);
        }
    }

    /**
     * The target lookup and the plan builder are passed in, so parsing needs no reference to the
     * registry. init supplies the delegate's map and planFor.
     */
    private static CachedQueryImpl cachedQueryFromRdfBytes(byte[] theBytes,
                                                           Function<String, CacheTargetImpl> targetMap,
                                                           BiFunction<String, String, Plan> dbAndQueryToPlan) {
        try {
            final Set<Statement> rdf =
                    RDFParsers.read(new String(theBytes, Charsets.UTF_8), RDF_FORMAT);
            return CachedDatasetRegistryStore.Persistence
                    .rdfToCachedQuery(rdf.iterator(), targetMap, dbAndQueryToPlan);
        }
        catch (UncheckedIOException theE) {
            throw new DrasatorException(theE);
        }
    }

    /**
     * The graph parser takes only a target lookup, because graphs carry no plan.
     */
    private static CachedGraphImpl cachedGraphFromRdfBytes(byte[] theBytes,
                                                           Function<String, CacheTargetImpl> targetMap) {
        try {
            final Set<Statement> rdf =
                    RDFParsers.read(new String(theBytes, Charsets.UTF_8), RDF_FORMAT);
            return CachedDatasetRegistryStore.Persistence
                    .rdfToCachedGraph(rdf.iterator(), targetMap);
        }
        catch (UncheckedIOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
