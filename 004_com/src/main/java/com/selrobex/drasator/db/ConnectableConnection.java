package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.util.Sink;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * <p>Represents a connection to a cache-able connectable type.  It is intended to be a limited version of {@link com.drasator.stark.io.RDFConnection}
 * or maybe even a subinterface of {@link com.drasator.stark.io.RDFConnection}.  With either approach, care must be taken to ensure the contract
 * between the interface and the underlying implementation remain the same and meet the need of the user of the connection (the database).</p>
 *
 * <p>While treating it like a normal {@link com.drasator.stark.io.RDFConnection} would be natural, the database uses a different specialization
 * &quot;database connection&quot;.  This illustrates how the caller of the
 * connection would also need to specialize the code to handle more things like security, and the other various things that can be done to a
 * database.</p>
 */
public interface ConnectableConnection extends Transactional, AutoCloseable {

	String REASONING_REWRITER = "reasoning.rewrite";

	/**
	 * Cast the object to the provided type
	 *
	 * @param theType the cast type
	 * @param <T>     the type of the new casted object
	 * @return the casted object, bottom if unsuccessful
	 */
	<T> Optional<T> as(final Class<T> theType);

	/**
	 * Return true if this connection is open
	 *
	 * @return true if this connection is open
	 */
	boolean isOpen();

	/**
	 * Close the connection, releasing any connection handles or other resources.
	 *
	 * @throws Exception if the connection couldn't be released
	 */
	void close() throws Exception;

	/**
	 * Obtain the names of all query rewriters that advertise themselves as this type.  This is intended to be used internally for
	 * resolving specific optimizers to use.
	 *
	 * @return all query rewrites to use from the cache's perspective
	 */
	Set<String> getQueryRewritings();

	/**
	 * Lets the connection add its own steps to an optimization pipeline that is still being built.
	 */
	void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline);

	/**
	 * Provides access to the connectable type's connection metadata.
	 *
	 * @return the connection metadata
	 */
	Options getConnectionProperties();
	
	/**
	 * @return create a recovery context for this connection.  
	 * @deprecated not supported by default
	 */
	@Deprecated
	default RecoveryContext createRecoveryContext() {
		// Callers may use this only on implementations that override it; the default always
		// throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Defaults to no exporting
	 */
	default Optional<StatementSource> export(Collection<Resource> theNamedGraphs) throws DrasatorException {
		// Default exports nothing; keep this consistent with canExport.
		return Optional.empty();
	}

	/**
	 * Exports the named graphs as {@link #export(Collection)} does, except those the connection hands to the sink, which
	 * writes them itself (a virtual graph materialized on external compute). By default the sink is not used.
	 */
	default Optional<StatementSource> export(Collection<Resource> theNamedGraphs, Sink theSink, CancelCheck theCancelCheck) throws DrasatorException {
		return export(theNamedGraphs);
	}

	/**
	 * Default reports that no named graph can be exported, matching the empty default export.
	 */
	default boolean canExport(final Resource theNamedGraph) throws DrasatorException {
		return false;
	}

	/**
	 * NO API AS OF YET
	 */
	default void apply(TransactionData<Change<IndexChange, StatementSource>, TxFormats.RDF> theChange) throws DrasatorException {
		// NO-OP
	}

	/**
	 * Provides access to a set of {@link com.selrobex.drasator.db.tx.IndexChange}s which indicate which indexes
	 * the connectable type desires to track within the transaction.
	 * @return connectable type's desire to track index implementations
	 */
	default Set<IndexChange> getTrackedIndexChanges() {
		// Default tracks no index changes. A collection of connections takes the union of these
		// sets.
		return Collections.emptySet();
	}

    /**
     * Generates the portion of the data model that this component represents.
     */
    default Optional<com.drasator.model.DataModelBuilder> generateDataModel(Options theOpts) {
        // Starts from a fresh builder, so each call yields a model independent of earlier calls.
        return generateDataModel(com.drasator.model.DataModel.builder(), theOpts);
    }

    /**
     * Generates the portion of the data model that this component represents, into the builder.
     */
    default Optional<com.drasator.model.DataModelBuilder> generateDataModel(com.drasator.model.DataModelBuilder theBuilder, Options theOpts) {
        // Contributes nothing but still reports presence.
        return Optional.of(theBuilder);
    }
}
