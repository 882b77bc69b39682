/*
 * Per-connection view of the cache for one database: it reads cached graphs and the cached query
 * index from the shared registry and, through optimize, adds the cache rewrite steps to a query's
 * optimization pipeline. It holds no resources of its own, so close and join do nothing and
 * recovery uses a default context.
 */
package com.selrobex.drasator.cache.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.cache.CachedDatasetRegistry;
import com.selrobex.drasator.cache.CachedGraphImpl;
import com.selrobex.drasator.cache.ReplaceCachedGraphs;
import com.selrobex.drasator.cache.queryindex.CachedQueryIndex;
import com.selrobex.drasator.cache.queryindex.CoalesceServiceQueries;
import com.selrobex.drasator.cache.queryindex.ReplaceCachedQueries;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.optimizer.InitSortTypeOptimizer;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CacheConnectableConnection implements ConnectableConnection {

    /**
     * Database name; used as the key for this database's cached graphs and passed to the query
     * rewriter.
     */
    private final String mName;

    private final CachedDatasetRegistry mCachedDatasetRegistry;

    private final ServiceRegistry mServiceRegistry;

    /**
     * Create a new {@link CacheConnectableConnection}.
     *
     * @param theName the name of the database that this connection belongs to.
     */
    public CacheConnectableConnection(final String theName, CachedDatasetRegistry theCachedDatasetRegistry, ServiceRegistry theServiceRegistry) {
        mName = theName;
        mCachedDatasetRegistry = theCachedDatasetRegistry;
        mServiceRegistry = theServiceRegistry;
    }

    @Override
    public <T> Optional<T> as(final Class<T> theType) {
        // Exact class match: asking for an interface or superclass of this type yields empty.
        if (theType.equals(CacheConnectableConnection.class)) {
            return Optional.of(theType.cast(this));
        }
        return Optional.empty();
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public Set<String> getQueryRewritings() {
        return ImmutableSet.of("cache");
    }

    /**
     * Looks up graphs for any named database, not only the one this connection was opened for.
     */
    public Map<IRI, CachedGraphImpl> getCachedGraphs(String database) {
        return mCachedDatasetRegistry.getCachedGraphs(database);
    }

    public CachedQueryIndex getCachedQueryIndex() {
        return mCachedDatasetRegistry.getQueryIndex();
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        // All three steps go into the pre-optimization stage, and the order of these calls
        // matters: each addAfter anchors on the class added by the line before, giving
        // ReplaceCachedQueries, then ReplaceCachedGraphs, then CoalesceServiceQueries.
        OptimizationPipeline.PipelineStageBuilder pipeline = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization);
        // The query index and graph map are read from the registry on each call of optimize rather
        // than stored in this connection.
        pipeline.addBefore(InitSortTypeOptimizer.class, new ReplaceCachedQueries(mCachedDatasetRegistry.getQueryIndex(), mServiceRegistry, mName));
        // Only graphs cached for this connection's database are offered for replacement.
        pipeline.addAfter(ReplaceCachedQueries.class, new ReplaceCachedGraphs(mCachedDatasetRegistry.getCachedGraphs(mName), mServiceRegistry));
        pipeline.addAfter(ReplaceCachedGraphs.class, new CoalesceServiceQueries());
    }

    @Override
    public Options getConnectionProperties() {
        return Options.empty();
    }

    @Override
    public RecoveryContext createRecoveryContext() {
        // There is no connection state to recover, so an empty default recovery context is built.
        return DefaultRecoveryContext.builder().build();
    }

    @Override
    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        // we do nothing here
        // we are 'one way' and do not affect transactions
    }
}
