package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.graph.cache.CachedRDFPropertyGraph;
import com.selrobex.drasator.graph.cache.PropertySetterFactoryImpl;
import com.selrobex.drasator.graph.cache.SequentialCacheManager;
import com.selrobex.drasator.graph.cache.TransationCacheManager;
import com.selrobex.drasator.gremlin.DrasatorGraphConfiguration;
import com.selrobex.drasator.gremlin.structure.tx.CachedDrasatorTransaction;
import com.selrobex.drasator.gremlin.structure.tx.DrasatorTransactions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 *
 * A DrasatorGraph whose base graph is a {@link CachedRDFPropertyGraph}. Changes go through an in-memory cache
 * which a cache manager running on a background thread writes out.
 */
@Graph.OptIns({@Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructureStandardSuite"), @Graph.OptIn("com.selrobex.drasator.gremlin.structure.DrasatorStructureStandardSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructurePerformanceSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessStandardSuite"), @Graph.OptIn("com.selrobex.drasator.gremlin.process.DrasatorProcessStandardSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessPerformanceSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessComputerSuite"), @Graph.OptIn("com.selrobex.drasator.gremlin.process.computer.DrasatorProcessComputerSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.groovy.GroovyEnvironmentSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessStandardSuite"), @Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessComputerSuite")})
public final class CachedDrasatorGraph extends DrasatorGraph {

	private TransationCacheManager mCacheManager;
	private Future<Void> mCacheFuture;
	private ExecutorService aCacheService;

	private CachedDrasatorGraph(final Configuration theConfiguration) {
        super(theConfiguration);

        // The cache manager must exist before startCacheManager runs, because that method submits
        // mCacheManager to the executor and submitting a null task throws.
        mCacheManager = new SequentialCacheManager(new PropertySetterFactoryImpl());
        mCacheFuture = startCacheManager();
        // The base graph is built before the transaction, because DrasatorTransactions.cached takes
        // mRDFGraph as an argument.
        mRDFGraph = this.newBaseGraph(mConnectionConfig::connect);

        mDrasatorTransaction = DrasatorTransactions.cached(this,
                                                         mCacheManager,
                                                         mRDFGraph,
                                                         theConfiguration.getInt("drasator.tx.cache.size", 50000));
        // The provider can only be set once the transaction exists, so this has to stay the last
        // step.
        mRDFGraph.setProvider(mDrasatorTransaction);
    }

    /**
     * Gets the {@link org.apache.tinkerpop.gremlin.structure.Transaction} used to manage transactions for this {@link org.apache.tinkerpop.gremlin.structure.Graph}
     */
    @Override
    public Transaction tx() {
        return mDrasatorTransaction;
    }

    /**
     * Start the cache manager on a single background thread.
     */
    protected Future<Void> startCacheManager() {
        // A pool of exactly one thread, so the cache manager's work is never run in parallel.
        // Threads are named gremlin-cache-thread-0, gremlin-cache-thread-1 and so on.
        aCacheService = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setNameFormat("gremlin-cache-thread-%d").build());
        return aCacheService.submit(mCacheManager);
    }

    @Override
    public void close() throws Exception {
        // Order matters here. The transaction and its tracked connections are closed first, then
        // the manager is told to finish, then we wait for it, and only then is the executor shut
        // down, also when closing the transaction fails.
        try {
            if (mDrasatorTransaction != null) {
                mDrasatorTransaction.close();
                mDrasatorTransaction.closeTrackedConnections();
            }
        }
        finally {
            mCacheManager.finish();
            // Blocks until the cache manager task returns. A failure inside that task surfaces here as
            // an ExecutionException.
            try {
                mCacheFuture.get();
            }
            finally {
                aCacheService.shutdown();
            }
        }
    }

	/**
	 * Return the {@link CachedRDFPropertyGraph} used by the current transaction
	 */
    @Override
    public CachedRDFPropertyGraph getBaseGraph() {
    	// The cast relies on mDrasatorTransaction being the cached transaction created in the
    	// constructor.
    	return ((CachedDrasatorTransaction)mDrasatorTransaction).usedGraph();
    }

    /**
     * Open a graph with the {@link org.apache.commons.configuration.Configuration}.
     */
    public static Graph open(final Configuration theConfiguration) {
        return new CachedDrasatorGraph(theConfiguration);
    }

	/**
	 * Open a graph explicitly passing in params.
	 */
    public static Graph open(String theConnStr, String theUser, String thePass, String theNamedGraph) {
        return open(theConnStr, theUser, thePass, false, theNamedGraph);
    }

	/**
	 * Open a graph explicitly passing in params.  Here you can specify reasoning.
	 */
	public static Graph open(String theConnStr, String theUser, String thePass, boolean theReasoningEnabled, String theNamedGraph) {
		Configuration DrasatorGraphConfiguration = com.selrobex.drasator.gremlin.DrasatorGraphConfiguration.builder()
		                                                                                                   .connectionString(theConnStr)
		                                                                                                   .credentials(theUser, thePass)
		                                                                                                   .reasoning(theReasoningEnabled)
		                                                                                                   .namedGraph(theNamedGraph)
		                                                                                                   .build();

		return open(DrasatorGraphConfiguration);
	}

	public static Graph openDefault(String theConnStr) {
		// Opens the default context with reasoning off.
		return open(theConnStr, "admin", "admin", Contexts.DEFAULT.toString());
	}

	@Override
	public String toString() {
		// The graph name is the lowercased simple class name, "cachedstardoggraph".
		return StringFactory.graphString(this, this.getClass().getSimpleName().toLowerCase());
	}

	public String toDebugString() {
		CachedRDFPropertyGraph aCached = getBaseGraph();
		StringBuilder aBuilder = new StringBuilder();

		// Each cached vertex goes on its own line, so the result ends with a newline unless it is
		// empty.
		aCached.cachedVertices(false).forEach(v -> aBuilder.append(v.toString()).append("\n"));
		return aBuilder.toString();
	}

}
