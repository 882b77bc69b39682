package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Optional;

import java.io.Closeable;
import java.io.PrintStream;
import java.util.Collection;

/**
 * <p>
 * Contract for interacting with the selectivity statistics used to approximate costs for optimizing physical plans.
 * </p>
 *
 * @see com.selrobex.drasator.index.statistics.Signature
 */
public interface SelectivityStatistics extends Persistable, Closeable {

	/**
	 * Return the estimated total size (cardinality) of the data specified by the provided plan nodes after joining all nodes.
	 * 
	 * @param theNodes
	 *            the nodes to estimate the result size for
	 * @param theIR
	 *            the actual index that is backed by the stats
	 * @return the cardinality of the data in the nodes
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	double getCardinality(Collection<? extends PlanNode> theNodes, IndexReader theIR) throws IndexException;

	/**
	 * Returns the property statistics.
	 * 
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	PropertyStatistics getPropertyStatistics() throws IndexException;

	/**
	 * Returns the object statistics.
	 * 
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	ObjectStatistics getObjectStatistics() throws IndexException;

	/**
	 * Takes a reference on this statistics object; each call should be balanced by a call to
	 * release().
	 */
	void addRef();

	/**
	 * Gives up a reference taken with addRef().
	 */
	void release();

	/**
	 * Three ways to get statistics for an index: read stored ones with the loader, compute them
	 * with the builder, or create them directly.
	 */
	static interface Factory {
		Loader loader();

		Builder builder();

		SelectivityStatistics create(Index theIndex);
	}

	static interface Loader {
		SelectivityStatistics load(Index theIndex) throws IndexException;
	}

	static interface Builder {
		/**
		 * The catalog stream is optional, so a build must work when it is absent.
		 */
		SelectivityStatistics build(Index theIndex, Optional<PrintStream> theCatalog) throws IndexException;
	}

}
