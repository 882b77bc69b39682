/*
 * Declares single and batched id lookups for cached vertices, and makes the collection's state
 * notifications no-ops by default, so implementers need not track vertex state changes.
 */
package com.selrobex.drasator.graph.cache;

import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.IRI;

interface CachedVertices extends CachedCollection<IRI, CachedRDFVertex> {

	CachedRDFVertex lookup(final IRI theKey);
	Iterator<CachedRDFVertex> lookup(final Set<IRI> theKeys);

	@Override
	default void notifyModified(final CachedRDFVertex theVertex) {
		// no-op
	}

	@Override
	default void notifyRemoved(final CachedRDFVertex theVertex) {
		// no-op
	}

	@Override
	default void notifyUnmodified(final CachedRDFVertex theVertex) {
		// no-op
	}
}
