package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.Reasoner;
import com.google.common.base.Function;

/**
 * An {@link EqualityIndex} contains computed equality relationships for a database and optionally can be updated any-time the database
 * changes to account for possible changes in those relationships.
 */
public interface EqualityIndex extends AutoDisposable {

	/**
	 * Open a new connection to this equality index.  Users are responsible for safely closing this connection, any resources
	 * held by the connection can not be guaranteed to be available after the closing.
	 *
	 * @return a connection
	 */
	EqualityIndexConnection openConnection();

	/**
	 * Return the level of explicitness this equality index has available.
	 * <p>
	 * It is better to make decisions on the options associated with this index, {@link com.selrobex.drasator.index.IndexOptions}
	 */
	@Deprecated
	EqualityReasoningLevel getLevel();

	/**
	 * Return the reasoning metadata associated with the index.
	 */
	Metadata getOptions();

	/**
	 * Checks if the given {@link Metadata} associated with the current equality index are
	 * different than the provided reasoner options. Typically, this is used to determine whether the current index
	 * can be used based on the state of the reasoner at the time this index was created and the given reasoner options.
	 */
	boolean isOptionsUpdated(Metadata theOptions);

	/**
	 * Attempt to update the current index incrementally based on the given index connection.  If the current index is not
	 * able to be updated incrementally, a new index will be returned; the current index should be closed when this occurs.
	 * Updating this equality index expects that the index connection used to create any connection to perform reasoning is
	 * already in the appropriate state for computing.
	 * <p>
	 * If any exception occurs during computing a new equality reasoning model when performing the update, the same exception
	 * will be thrown.
	 *
	 * @param theConnection an index connection containing the current update state the equality relationships should contain
	 * @param theReasonerSupplier a function to provide the required reasoner to perform reasoning for this index update
	 *
	 * @return this index or a new index if one could not be incrementally updated based on the given connection
	 */
	EqualityIndex update(IndexConnection theConnection, Function<EqualityIndex, Reasoner> theReasonerSupplier) throws Exception;

	/**
	 * Close this equality index and release any held resources.
	 */
	void close() throws IndexException;
}
