package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexException;

/**
 * A {@link EqualityIndexConnection} is an open connection to an {@link EqualityIndex} which can provide access to information found in that index.
 */
public interface EqualityIndexConnection extends SkippingIterable<EqualityTuple> {

	/**
	 * Perform a lookup of the canonical ID for the given ID.  If theID does not exist in the canonical mapping,
	 * the ID itself should be the returned ID.
	 * @param theID an ID to use for the lookup
	 * @return the canonical ID if it exists, theID otherwise
	 */
	long getCanonical(long theID) throws IndexException;

	/**
	 * Get an iterator over the IDs of all equivalents for the given ID.
	 * @param theID the ID to get equivalents for
	 * @return an iterator over the equivalents, includes theID and does not guarantee any ordering
	 */
	CloseableLongIterator getEquivalents(long theID) throws IndexException;

	/**
	 * Open an iterator over all equality relationships
	 * @return an iterator over all relationships between database values
	 */
	SkippingIterator<EqualityTuple> iterator();

	/**
	 * Return the number of reasoned equality triples
	 * @return the total number of reasoned equality relationships
	 */
	long size();

	/**
	 * Close this connection and release any held resources
	 */
	void close();

}
