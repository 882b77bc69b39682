/*
 * Holds the in-memory index of cache targets, cached queries and cached graphs, writing each
 * change through to the CachedDatasetRegistryStore, and rebuilds these maps from that store on the
 * kernel Startup event. Creating a cache checks that the name is free across both kinds, fills the
 * cache on its target, and only then registers it. Dropping and refreshing look a name up among
 * queries first, then graphs. Cached graphs are keyed by database and cache name, with the
 * empty-string database holding global virtual-graph caches. Cached queries also go into a
 * CachedQueryIndex keyed by their plan's root node.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.queryindex.CachedQueryIndex;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.google.inject.Provider;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultCachedDatasetRegistry extends AbstractLicensedCachedDatasetRegistry implements KernelExtension {
  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultCachedDatasetRegistry.class);

  private final Provider<Kernel> mKernel;
  private final CachedDatasetRegistryStore mRegistryStore;
  private final ServiceRegistry mServiceRegistry;

  /**
   * Keyed by target name; addOrGetLocalTarget looks up the entry named localhost.
   */
  protected Map<String, CacheTargetImpl> mTargets = new HashMap<>();

  private Map<IRI, CachedQueryImpl> mCachedQueries = new HashMap<>();
  /**
   * Row is the database, with "" for global caches, and column is the cache name; lookups by name
   * require each name to occupy at most one cell.
   */
  private Table<String, IRI, CachedGraphImpl> mCachedGraphsByDatabase = HashBasedTable.create();

  private CachedQueryIndex mQueryIndex = CachedQueryIndex.create();

  @Inject
  public DefaultCachedDatasetRegistry(Provider<Kernel> kernel, CachedDatasetRegistryStore registryStore, ServiceRegistry serviceRegistry, CacheLimit cacheLimit)
      throws IndexException {

    super(cacheLimit);
    this.mKernel = kernel;
    this.mRegistryStore = registryStore;
    this.mServiceRegistry = serviceRegistry;
  }

  /**
   * Both maps are checked so one name cannot serve as both a query cache and a graph cache.
   */
  private void assertCacheNameNotExists(IRI cacheName) {
    if (mCachedQueries.containsKey(cacheName) || mCachedGraphsByDatabase.containsColumn(cacheName))
      throw new IllegalArgumentException("Cache with name " + cacheName + " already exists");
  }

  private boolean isCacheableServiceGraph(IRI iri) {
    final Optional<Service> service = mServiceRegistry.canEvaluate(iri, x -> true);
    if (service.isPresent()) {
      return iri.toString().startsWith("virtual://");
    }
    return false;
  }

  @Override
  public long cacheGraph(IRI cacheName, @Nullable String database, @Nullable String refreshScript, CacheTarget ct, IRI graphName, @Nullable DatabaseConnection conn) {
    assertCacheNameNotExists(cacheName);
    // With no connection only virtual graphs are accepted, and the database is forced to "" so the
    // cache lands in the global row whatever was passed.
    if (conn == null) {
      if (isCacheableServiceGraph(graphName)) {
        database = ""; // Making it global
      } else {
        throw new IllegalArgumentException("Only virtual graphs can be cached without a database");
      }
    }

    CachedGraphImpl cg = new CachedGraphImpl(cacheName, database, refreshScript, ct, graphName);

    // The cache is filled before it is registered, so if initialization throws, the maps and the
    // store are left unchanged.
    long count = cg.initializeCache(conn, this::isCacheableServiceGraph);
    addCachedGraphInternal(cg);
    return count;
  }

  @Override
  public long cacheQuery(IRI cacheName, String database, String refreshScript, CacheTarget ct, String query, DatabaseConnection conn) {
    assertCacheNameNotExists(cacheName);

    // The plan is built for the given database before any data is written, and is kept for refresh
    // and the query index.
    CachedQueryImpl cq = new CachedQueryImpl(cacheName, database, refreshScript, ct, query, CachedDatasetRegistry.planFor(mKernel.get(), database, query, mServiceRegistry));
    long count = cq.initializeCache(conn);
    addCachedQueryInternal(cq);
    return count;
  }

  @Override
  public Map<IRI, CachedGraphImpl> getCachedGraphs(String database) {
    Map<IRI, CachedGraphImpl> cachedGraphsByGraphName = new HashMap<>();
    // Add global ones first
    mCachedGraphsByDatabase.row("").values().forEach(cg -> cachedGraphsByGraphName.put(cg.getGraphName(), cg));
    // Overwrite the ones on database
    mCachedGraphsByDatabase.row(database).values().forEach(cg -> {
      cachedGraphsByGraphName.put(cg.getGraphName(), cg);
    });
    // Return combined maps
    return cachedGraphsByGraphName;
  }


  @Override
  public Collection<CacheTargetImpl> getTargets() {
    return mTargets.values();
  }

  @Override
  public long targetCount() {
    return mTargets.size();
  }

  @Override
  public CachedQueryIndex getQueryIndex() {
    return mQueryIndex;
  }

  @Override
  public Collection<? extends CachedQuery> getCachedQueries() {
    return mCachedQueries.values();
  }

  @Override
  public Collection<? extends CachedGraph> getCachedGraphs() {
    // Returns the table's values across all databases, global ones included.
    return mCachedGraphsByDatabase.values();
  }

  @Override
  public Map<String, CacheTargetImpl> getTargetsByName() {
    return mTargets;
  }

  @Override
  public Map<IRI, CachedQueryImpl> getCachedQueriesByName() {
    return mCachedQueries;
  }

  @Override
  public CachedGraphImpl getCachedGraph(IRI cachedDatasetName) {
    // NB: CachedGraph names should be unique for now
    Map<String, CachedGraphImpl> col = mCachedGraphsByDatabase.column(cachedDatasetName);
    // Returns null when no graph cache has this name.
    if (col != null && col.size() > 0) {
      // A name found under more than one database throws IllegalArgumentException rather than
      // picking one.
      Preconditions.checkArgument(col.size() == 1);
      return Iterables.getLast(col.values());
    }
    return null;
  }

  @Override
  public void dropCachedDataset(IRI cachedDatasetName) {
    final CacheTargetImpl ct;
    if (mCachedQueries.containsKey(cachedDatasetName)) {
      CachedQueryImpl cq = mCachedQueries.remove(cachedDatasetName);
      mQueryIndex.remove(cq);
      ct = cq.getTarget();

    } else if (mCachedGraphsByDatabase.containsColumn(cachedDatasetName)) {
      Map<String, CachedGraphImpl> col = mCachedGraphsByDatabase.column(cachedDatasetName);
      Preconditions.checkArgument(col.size() == 1);
      // The single row key of the column is the cache's database, used to remove exactly that
      // cell.
      CachedGraphImpl cg = mCachedGraphsByDatabase.remove(Iterables.getLast(col.keySet()), cachedDatasetName);
      ct = cg.getTarget();

    } else {
      throw new IllegalArgumentException("Cannot find cached dataset named " + Value.lex(cachedDatasetName));
    }

    ct.withConnection(conn -> {
      // Renders a SPARQL CLEAR of the named graph whose IRI is the cache name, which is where the
      // cached data is stored.
      String dropStatement = SPARQLRenderer.render(Plan.create(UpdatePlanNodes.clear().source(cachedDatasetName).build(), QueryDataset.DEFAULT), SPARQLUtil.QueryType.UPDATE);
      conn.update(dropStatement).execute();
      return null;
    });

    mRegistryStore.removeCachedDataset(cachedDatasetName);
  }

  @Override
  public void addTarget(CacheTargetImpl ct) {
    // The base class runs first on the caller's target, so if it throws, no cache database is
    // created.
    super.addTarget(ct);

    // From here on ct is the locally optimized wrapper, and that wrapper is what gets stored and
    // registered.
    ct = LocalCacheTarget.localOptimized(mKernel.get(), ct);
    try {
      ct.createCacheDb();
    } catch (DatabaseExistsException e) {
      throw new IllegalArgumentException("Drasator node is already registered as a cache target");
    }

    addTargetInternal(ct);
  }

  public void addTargetInternal(CacheTargetImpl ct) {
    mRegistryStore.addTarget(ct);
    mTargets.put(ct.getName(), ct);
  }

  public void addCachedQueryInternal(CachedQueryImpl cq) {
    mRegistryStore.addCachedQuery(cq);
    // The index is keyed on the plan's root node so incoming plans can be matched against cached
    // queries.
    mQueryIndex.put(cq, cq.getPlan().getNode());
    mCachedQueries.put(cq.getName(), cq);
  }

  public void addCachedGraphInternal(CachedGraphImpl cg) {
    mRegistryStore.addCachedGraph(cg);
    mCachedGraphsByDatabase.put(cg.getDatabase(), cg.getName(), cg);
  }

  @Override
  public CacheTargetImpl addOrGetLocalTarget() {
    CacheTargetImpl ct = mTargets.get("localhost");
    if (ct == null) {
      // The default local target is created and registered on first use, then found by name on
      // later calls.
      ct = LocalCacheTarget.defaultLocalOptimized(mKernel.get());
      addTarget(ct);
    }
    return ct;
  }

  @Override
  public void removeTarget(String targetName, boolean clearCache) {
    if (clearCache) {
      // If dropping the database throws, the registry entries below are not removed.
      dropCacheDbForTarget(targetName);
    }
    removeTargetAndCachesFromRegistry(targetName);
  }

	public void dropCacheDbForTarget(String targetName) {
		CacheTargetImpl ct = mTargets.get(targetName);
		if (ct == null) {
		  throw new IllegalArgumentException("Unknown cache target: " + targetName);
		}

		try {
			ct.dropCacheDb();
		} catch (Exception ex) {
			// Any failure is wrapped with the target's hostname.
			throw new DrasatorException("Failed to drop cache database 'drasator-cache' on "
                                 + ct.getHostname(), ex);
    }
	}

	public void removeTargetAndCachesFromRegistry(String targetName) {
		// Remove all cached graphs and queries from the maps and the registry store
		Set<Pair<IRI, CachedQueryImpl>> cachedQueriesToRemove = Pair.streamMap(mCachedQueries)
			.filter(p -> p.second.getTarget().getName().equals(targetName))
			.collect(Collectors.toSet());
		cachedQueriesToRemove.forEach(p -> {
			mCachedQueries.remove(p.first);
			mQueryIndex.remove(p.second);
			mRegistryStore.removeCachedDataset(p.first);
		});

		// Cells are copied into a list for the same reason before the table is changed.
		List<Table.Cell<String, IRI, CachedGraphImpl>> cachedGraphsToRemove = mCachedGraphsByDatabase.cellSet()
			.stream()
			.filter(c -> c.getValue().getTarget().getName().equals(targetName))
			.collect(Collectors.toList());
		cachedGraphsToRemove.forEach(c -> {
			mCachedGraphsByDatabase.remove(c.getRowKey(), c.getColumnKey());
			mRegistryStore.removeCachedDataset(c.getColumnKey());
		});

		// Remove the target
		mTargets.remove(targetName);
		// The target itself is removed only after every cache that used it.
		mRegistryStore.removeTarget(targetName);
	}

  @Override
  public long refresh(IRI cachedDatasetName, @Nullable DatabaseConnection conn) {
    if (mCachedQueries.containsKey(cachedDatasetName)) {
      // A query refresh needs a connection; a graph refresh may pass null, as for global virtual
      // graphs.
      Preconditions.checkNotNull(conn);
      CachedQueryImpl cq = this.mCachedQueries.get(cachedDatasetName);
      long count = cq.refresh(conn);
      // The last-refreshed time is recorded only after refresh returns without throwing.
      mRegistryStore.updateLastRefreshed(cq.getName());
      return count;

    } else if (mCachedGraphsByDatabase.containsColumn(cachedDatasetName)) {
      Map<String, CachedGraphImpl> column = mCachedGraphsByDatabase.column(cachedDatasetName);
      Preconditions.checkArgument(column.size() == 1);
      CachedGraphImpl cg = Iterables.getLast(column.values());
      // The function binds this registry's ServiceRegistry and the graph's target for the loader
      // to use during a scripted refresh.
      final Function<PlanNode, PlanNode> buildCacheQuery = b -> cg.getTarget().buildServiceQuery(mServiceRegistry, b);
      long count = cg.refresh(conn, this::isCacheableServiceGraph, buildCacheQuery);
      mRegistryStore.updateLastRefreshed(cg.getName());
      return count;

    } else {
      throw new IllegalArgumentException("Unknown cached dataset " + cachedDatasetName);
    }
  }

  @Override
  public XMLGregorianCalendar getLastRefreshed(IRI cachedDatasetName) {
    return mRegistryStore.getLastRefreshed(cachedDatasetName);
  }


  public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {
    // Only Startup is handled; entries read from the store are put straight into the maps without
    // name checks or writes back to the store.
    if (theEvent.getType() == KernelEventType.Startup) {
      mRegistryStore.readTargets().forEach(ct -> {
        mTargets.put(ct.getName(), ct);
      });
      mRegistryStore.readCachedGraphs().forEach(cg -> {
        mCachedGraphsByDatabase.put(cg.getDatabase(), cg.getName(), cg);
      });
      mRegistryStore.readCachedQueries().forEach(cq -> {
        mCachedQueries.put(cq.getName(), cq);
        mQueryIndex.put(cq, cq.getPlan().getNode());
      });
    }
  }

  /**
   * Holds nothing that needs releasing.
   */
  public void dispose() {
    // no op
  }

}
