/*
 * Gremlin graph whose transaction goes through a cache run by one background thread. Field
 * initializers create the cache manager and submit it to a one-thread executor before the
 * constructor body runs. The constructor then opens the RDF base graph, wraps it in a cached
 * transaction and registers that transaction with the base graph. close() undoes this in order:
 * first the transaction and its connections, then the cache task, then the executor.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.graph.cache.CachedRDFPropertyGraph;
import com.selrobex.drasator.graph.cache.PropertySetterFactoryImpl;
import com.selrobex.drasator.graph.cache.SequentialCacheManager;
import com.selrobex.drasator.graph.cache.TransationCacheManager;
import com.selrobex.drasator.gremlin.DrasatorGraphConfiguration;
import com.selrobex.drasator.gremlin.structure.tx.CachedDrasatorTransaction;
import com.selrobex.drasator.gremlin.structure.tx.DrasatorTransactions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

@Graph.OptIns({@Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructureStandardSuite"),
               @Graph.OptIn("com.selrobex.drasator.gremlin.structure.DrasatorStructureStandardSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructurePerformanceSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessStandardSuite"),
               @Graph.OptIn("com.selrobex.drasator.gremlin.process.DrasatorProcessStandardSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessPerformanceSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessComputerSuite"),
               @Graph.OptIn("com.selrobex.drasator.gremlin.process.computer.DrasatorProcessComputerSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.groovy.GroovyEnvironmentSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessStandardSuite"),
               @Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessComputerSuite")})
public final class CachedDrasatorGraph extends DrasatorGraph {
    // Must stay declared above mCacheFuture. Field initializers run in textual order, and
    // startCacheManager submits this object, so moving it below would submit null and fail.
    private TransationCacheManager mCacheManager = new SequentialCacheManager(new PropertySetterFactoryImpl());
    // Starts the cache thread during field initialization, which runs after the DrasatorGraph
    // constructor and before the constructor body below.
    private Future<Void> mCacheFuture = startCacheManager();
    // Set inside startCacheManager while mCacheFuture is being initialized. It has no initializer
    // of its own, because one would run afterwards and replace the executor already started.
    private ExecutorService aCacheService;

    private CachedDrasatorGraph(final Configuration theConfiguration) {
        super(theConfiguration);

        // The supplier calls connect() each time it is used. Throwables.propagate always throws,
        // so the return null only satisfies the compiler.
        mRDFGraph = newBaseGraph(() -> {
            try {
                return mConnectionConfig.connect();
            } catch (final DrasatorException e) {
                Throwables.propagate(e);
                return null;
            }
        });

        // The cache size comes from "drasator.tx.cache.size" and defaults to 50000 when the key is
        // absent.
        mDrasatorTransaction = DrasatorTransactions.cached(this, mCacheManager, mRDFGraph, theConfiguration.getInt("drasator.tx.cache.size", 50000));
        // This is the same instance that tx() returns and that getBaseGraph() casts.
        mRDFGraph.setProvider(mDrasatorTransaction);
    }

    @Override
    public Transaction tx() {
        return mDrasatorTransaction;
    }

    // Runs during field initialization, before the constructor body, so it can use only fields
    // declared above mCacheFuture. Threads are named gremlin-cache-thread-0 and up.
    protected Future<Void> startCacheManager() {
        this.aCacheService = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setNameFormat("gremlin-cache-thread-%d").build());

        return this.aCacheService.submit(mCacheManager);
    }

    @Override
    public void close() throws Exception {
        // A null transaction skips straight to the cache teardown. finish() is called on the cache
        // manager before get(), which blocks until the submitted task ends and rethrows any
        // failure of that task as an ExecutionException.
        try {
            if (mDrasatorTransaction != null) {
                mDrasatorTransaction.close();
                mDrasatorTransaction.closeTrackedConnections();
            }
        } finally {
            try {
                mCacheManager.finish();

                mCacheFuture.get();
            } finally {
                // Runs after the wait on the cache task, and also when an earlier step threw.
                aCacheService.shutdown();
            }
        }
    }

    @Override
    public CachedRDFPropertyGraph getBaseGraph() {
        // The cast holds only while mDrasatorTransaction is the one built by
        // DrasatorTransactions.cached in the constructor.
        return ((CachedDrasatorTransaction)mDrasatorTransaction).usedGraph();
    }

    // Every call builds a new graph with its own cache thread, and only close() shuts that
    // executor down.
    public static Graph open(final Configuration theConfiguration) {
        return new CachedDrasatorGraph(theConfiguration);
    }

    public static Graph open(final String theConnStr, final String theUser, final String thePass,
                             final String theNamedGraph) {
        return open(theConnStr, theUser, thePass, false, theNamedGraph);
    }

    // All overloads funnel into open(Configuration) through the configuration builder.
    public static Graph open(final String theConnStr, final String theUser, final String thePass, final boolean theReasoningEnabled,
                             final String theNamedGraph) {
        final Configuration aConf = DrasatorGraphConfiguration.builder()
                                               .connectionString(theConnStr)
                                               .credentials(theUser, thePass)
                                               .reasoning(theReasoningEnabled)
                                               .namedGraph(theNamedGraph)
                                               .build();

        return open(aConf);
    }

    // Uses fixed default credentials, the default context as the named graph, and reasoning off.
    public static Graph openDefault(final String theConnStr) {
        return open(theConnStr, "admin", "admin", Contexts.DEFAULT.stringValue());
    }

    // The name part is the lowercased simple class name, cacheddrasatorgraph.
    @Override
    public String toString() {
        return StringFactory.graphString(this, getClass().getSimpleName().toLowerCase());
    }

    // Writes one line per cached vertex, each ending in a newline; an empty cache gives an empty
    // string.
    public String toDebugString() {
        CachedRDFPropertyGraph aCached = getBaseGraph();

        StringBuilder aBuilder = new StringBuilder();

        aCached.cachedVertices(false).forEach(v -> {
            aBuilder.append(v.toString()).append("\n");
        });

        return aBuilder.toString();
    }


}
