/*
 * Keeps a copy of one graph in a cache target's database, using a loader chosen per call: a
 * virtual-graph loader when the predicate reports a cacheable service graph, otherwise a
 * named-graph loader. Initialization and refresh each get a connection through the target, begin a
 * transaction, let the loader write into it, commit, and return the added count from the commit
 * result. size counts the distinct triples stored in the cache's named graph.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedGraphImpl extends CachedGraph {

	private static final Logger LOGGER = LoggerFactory.getLogger(CachedGraphImpl.class);

	public CachedGraphImpl(IRI cacheName, String database, @Nullable String refreshScript, CacheTarget target, IRI graphName) {
		super(cacheName, database, refreshScript, target, graphName);
	}

	/**
	 * The loader is rebuilt on every call, so the predicate is consulted again each time rather
	 * than once at construction.
	 */
	private GraphDataLoader graphLoader(Predicate<IRI> isServiceGraph) {
		return isServiceGraph.test(getGraphName())
			? new VirtualGraphDataLoader(getName(), getGraphName())
			: new NamedGraphDataLoader(getName(), getGraphName());
	}

	@Override
	public CacheTargetImpl getTarget() {
		return (CacheTargetImpl) super.getTarget();
	}

	/**
	 * localConn goes straight to the loader; the registry passes null here for global
	 * virtual-graph caches.
	 */
	public long initializeCache(DatabaseConnection localConn, Predicate<IRI> isServiceGraph) {
		return getTarget().withConnection(remoteConn -> {
			remoteConn.begin();
			graphLoader(isServiceGraph).loadCache(localConn, remoteConn);
			// The loader's contract leaves the transaction open, so this commit ends it; the
			// result is the count the commit reports as added.
			return remoteConn.commit().getAdded();
		});
	}

	long refresh(DatabaseConnection localConn, Predicate<IRI> isServiceGraph, Function<PlanNode, PlanNode> buildCacheQuery) {
		return getTarget().withConnection(remoteConn -> {
			remoteConn.begin();
			GraphDataLoader graphDataLoader = graphLoader(isServiceGraph);
			// Without a refresh script the cache graph is emptied and fully reloaded, both inside
			// the one transaction begun above and committed together.
			if (getRefreshScript() == null) {
				remoteConn.update(CachedDatasetRegistryAccessor.clearQueryUpdate(getName())).execute();
				graphDataLoader.loadCache(localConn, remoteConn);
			} else {
				// With a script the loader performs the refresh itself and receives
				// buildCacheQuery to use.
				graphDataLoader.refreshCache(localConn, remoteConn, getRefreshScript(), buildCacheQuery);
			}
			CommitResult res = remoteConn.commit();
			return res.getAdded();
		});
	}

	public long size() {
		return getTarget().withConnection(conn -> {
			// With ?g fixed to the cache name, distinct * counts distinct triples, whereas the
			// query cache counts subjects.
			SelectQueryResult res = conn.select("select (count(distinct *) as ?count) { graph ?g { ?s ?p ?o } }").parameter("g", getName()).execute();
			long count = Literal.longValue((Literal) res.next().get("count"));
			res.close();
			return count;
		});
	}
}
