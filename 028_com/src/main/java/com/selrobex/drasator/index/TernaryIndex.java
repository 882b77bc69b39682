package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;

import java.util.List;

/**
 * An index on {@link Quad}s, where the quad's value is used to determine the value of the index.
 */
public interface TernaryIndex extends NaryIndex<Quad> {

	/**
	 * Returns a {@code List} of {@code SkippingIterator}s for the quads in this index.  The number of {@code SkippingIterator}s in
	 * the list is ideally equal to the number provided, but may be less depending on external factors.
	 *
	 * @param theExpectedCount the requested number of iterators
	 * @param theCache         the cache to use for the access
	 * @return the iterators over the quads of this index
	 */
	List<SkippingIterator<Quad>> iterators(int theExpectedCount, BackendCache theCache);
}
