package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.util.Collection;

import org.openrdf.model.URI;

/**
 * Interface for a reasoner connection.
 *
 */
public interface ReasonerConnection {

	/**
	 * If configured, check if the underlying data is consistent.
	 *
	 * @param theActiveGraphs the active graphs to consider
	 * @return if the data is consistent.
	 */
	boolean isConsistent(final Collection<URI> theActiveGraphs);

	/**
	 * Perform reasoning, which may drop all precomputed data or explicitly update it.
	 */
	void performReasoning() throws ReasoningException;

	/**
	 * @return a series of one or more rewriters which will perform the rewriting of the query to take the reasoning into account.
	 */
	Iterable<Pair<String, PlanNodeOptimizer>> getRewriterPipeline();

	/**
	 * Close the reasoner connection.
	 */
	void close();

	/**
	 * Get the reasoning type associated with this connection
	 *
	 * @return the {@link ReasoningType}
	 */
	ReasoningType getReasoningType();

	/**
	 * Get the reasoner explainer
	 *
	 * @return the {@link ReasonerExplainer}
	 */
	ReasonerExplainer getExplainer();

	/**
	 * Begin a transaction on the reasoner
	 *
	 * @throws ReasoningException
	 */
	void begin() throws ReasoningException;

	/**
	 * Prepare the reasoner for a commit
	 *
	 * @throws ReasoningException
	 */
	void prepare() throws ReasoningException;

	/**
	 * Commit changes made to the reasoner
	 *
	 * @throws ReasoningException
	 */
	void commit() throws ReasoningException;

	/**
	 * Rollback changes made to the reasoner
	 *
	 * @throws ReasoningException
	 */
	void rollback() throws ReasoningException;
}
