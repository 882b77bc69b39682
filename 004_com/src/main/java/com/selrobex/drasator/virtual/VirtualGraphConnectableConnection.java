/*
 * A connection to virtual graphs. It keeps no transaction, optimizer or property state: join,
 * optimize and getConnectionProperties only check that the connection is open. Its real work is
 * export, which asks the registry for a statement source for each requested virtual context and
 * merges them. canExport asks the registry whether it knows an IRI.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class VirtualGraphConnectableConnection implements ConnectableConnection {

    /**
     * Set once by close and never cleared. Methods guarded by checkState throw
     * IllegalStateException afterwards.
     */
    private boolean mClosed = false;

    private final VirtualGraphRegistry mRegistry;
    private final MappingDictionary mDict;

    VirtualGraphConnectableConnection(VirtualGraphRegistry theRegistry, MappingDictionary theDict) {
        this.mRegistry = theRegistry;
        this.mDict = theDict;
    }

    public <T> Optional<T> as(Class<T> theType) {
        Preconditions.checkState(
                this.isOpen(), "Cannot use a closed connection", new Object[0]);
        // Returns this connection cast to the requested type, or empty when it is not an instance
        // of that type.
        return theType.isInstance(this) ? Optional.of(theType.cast(this)) : Optional.empty();
    }

    public boolean isOpen() {
        return !this.mClosed;
    }

    public void close() throws Exception {
        if(!this.mClosed) {
            this.mClosed = true;
        }
    }

    /**
     * No query rewritings are offered.
     */
    public Set<String> getQueryRewritings() {
        return ImmutableSet.of();
    }

    public void optimize(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        Preconditions.checkState(this.isOpen(), "Cannot use a closed connection", new Object[0]);
        // The builder is only validated; no optimization is added to it.
        Preconditions.checkNotNull(theOptimizationPipeline, "Cannot provide a null pipeline", new Object[0]);
    }

    public Options getConnectionProperties() {
        Preconditions.checkState(this.isOpen(), "Cannot use a closed connection", new Object[0]);
        return Options.empty();
    }

    public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
        // Joining a transaction only checks that the connection is open; nothing is enlisted.
        Preconditions.checkState(this.isOpen(), "Cannot use a closed connection", new Object[0]);
    }

    @Override
    public Optional<StatementSource> export(Collection<Resource> contexts) throws DrasatorException {
        List<StatementSource> aSources = Lists.newArrayList();
        for (Resource aContext : contexts) {
            if (aContext instanceof IRI && aContext.toString().startsWith("virtual://")) {
                final StatementSource aSource = mRegistry.getStatementSource((IRI) aContext, mDict);
                aSources.add(aSource);
            }
        }

        // A single source is returned as-is. Several are concatenated in the order of the
        // contexts, and none gives empty.
        if (aSources.size() == 1) {
            return Optional.of(aSources.get(0));
        }
        return aSources.isEmpty() ? Optional.empty() : Optional.of(StatementSources.concat(aSources));
    }

    @Override
    public boolean canExport(Resource context) throws DrasatorException {
        return context instanceof IRI && mRegistry.contains((IRI) context);
    }
}
