package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * <p>A connection to a {@link com.selrobex.drasator.db.Connectable} component within Drasator.</p>
 *
 */
public interface ConnectableConnection extends Transactional, AutoCloseable {

    /**
     * Name of the query rewriting that isReasoningEnabled looks for. The match is by exact name
     * only.
     */
    String REASONING_REWRITER = "reasoning.rewrite";

    /**
     * Adapt the connection to the provided class if possible. Must return {@literal this} if {@code theType} is the
     * same as {@code this.getClass()}.
     *
     * @param theType the type to adapt to
     * @param <T> the type to cast to
     *
     * @return the current object cast to the provided type if possible
     */
    <T> Optional<T> as(Class<T> theType);

    /**
     * Returns {@code true} if this connection is open, {@false} otherwise. A connection is open if
     * {@link #close()} has not been called.
     *
     * @return {@code true} if this connection is open, {@false} otherwise
     */
    boolean isOpen();

    /**
     * Closes this connection. This method is idempotent, meaning calling it multiple times has no effect if the
     * connection is already closed.
     */
    void close() throws Exception;

    /**
     * Get the query re-writers for this connection. If used from queries, expects
     * one rewriter for each context attribute.
     *
     * @return the re-writers
     */
    Set<QueryRewriting> getQueryRewritings();

    /**
     * Return properties of this {@link ConnectableConnection}
     */
    Options getConnectionProperties();

    /**
     * Apply the optimization passes to optimize a query plan.
     *
     * @param thePipeline
     */
    void optimize(OptimizationPipeline.OptimizationPipelineBuilder thePipeline);

    /**
     * Return a statement source which exports the provided named graphs.
     *
     * @param theNamedGraphs the graphs to export
     *
     * @return the exported statement source, or {@link Optional#empty()} if not supported
     */
    default Optional<StatementSource> export(Collection<Resource> theNamedGraphs) throws DrasatorException {
        // Exports nothing by default. ConnectableConnectionCollection skips empty results, so a
        // component with no graphs to export need not override this.
        return Optional.empty();
    }

    /**
     * Determines if we can export the provided named graph.  Return true if the graph exists
     * for exports.  
     * <p>
     * Note: If this is implemented, {@link #export(Collection)} should also be implemented.
     * 
     * @param theNamedGraph
     * @return true if we can export the provided named graph
     * @throws DrasatorException
     */
    default boolean canExport(Resource theNamedGraph) throws DrasatorException {
        // False by default, matching the empty default export above.
        return false;
    }
    
    /**
     * Perform the changes specified to the database component, if possible assuming
     * atomicity/isolation has been taken care of already.
     *
     * @param theChange the transaction to apply
     */
    default void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {}

    /**
     * Return the {@link IndexChange}s this {@link ConnectableConnection} originates.
     *
     * @return the {@code IndexChange}s this module originates
     */
    default Set<IndexChange> getTrackedIndexChanges() {
        return Collections.emptySet();
    }

    /**
     * Recover using the provided recovery logs this connectable connection. All processing should occur
     * in the same thread which invoked this method. Basically, the recovery logic should not leverage
     * multiple threads, and must overwrite all docs, etc as part of the recovery.
     */
    @Deprecated
    default RecoveryContext createRecoveryContext() {
        // Connections without log based recovery keep this default, and it fails at the call.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the key for the {@link ConnectionContext}, a way of storing arbitrary objects for use by arbitrary
     * {@link ConnectableConnection}s.
     *
     * @return a {@link ConnectableConnection} class to be used as a key used to store arbitrary data in a context which values can be retrieved and stored to.
     */
    default Class<? extends ConnectableConnection> getContextKey() {
        // Null means this connection declares no context key.
        return null;
    }

    /**
     * Generates the portion of the data model that this component represents.
     *
     * @param theOpts
     * @return the data model
     */
    default Optional<DataModelBuilder> generateDataModel(Options theOpts) {
        // Starts from a fresh builder, so each call yields a model independent of earlier calls.
        return generateDataModel(DataModel.builder(), theOpts);
    }

    /**
     * Generates the portion of the data model that this component represents.
     *
     * @param theBuilder
     * @param theOpts
     * @return the data model
     */
    default Optional<DataModelBuilder> generateDataModel(DataModelBuilder theBuilder, Options theOpts) {
        // Contributes nothing but still reports presence. ConnectableConnectionCollection returns
        // empty only when every member returns empty, so this default counts as a contribution.
        return Optional.of(theBuilder);
    }

    /**
     * Checks whether reasoning is enabled
     */
    default boolean isReasoningEnabled() {
        // Reasoning is on when any rewriting is named REASONING_REWRITER. Each call rebuilds the
        // rewriting set; for a collection, that also rechecks duplicate names.
        return getQueryRewritings().stream()
                .map(QueryRewriting::name)
                .anyMatch(name -> REASONING_REWRITER.equals(name));
    }
}
