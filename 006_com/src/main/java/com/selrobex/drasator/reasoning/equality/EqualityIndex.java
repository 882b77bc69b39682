package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.reasoning.api.ReasoningType;

/**
 * <p>An Equality Index for fast look-up of equivalence relations</p>
 *
 */
public interface EqualityIndex extends SkippingIterable<EqualityTuple> {

	/**
	 * Searches for the canonical representation of the supplied ID
	 * @param theID         the ID to find the canonical representation for
	 * @return  the canonical ID
	 * @throws IndexException
	 */
	public long getCanonical(long theID) throws IndexException;

	/**
	 * Returns the set of IDs which by virtue of <code>owl::sameAs</code> are equivalent to the supplied ID
	 * @param theID     the ID to find equivalents for
	 *
	 * @return the (possibly empty) set of IDs which are equivalent
	 * @throws IndexException
	 */
	public LongIterator getEquivalents(long theID) throws IndexException;
	
	/**
	 * Number of tuples held by the index.
	 */
	public long size();

	public ReasoningType getReasoningType();
}
