/*
 * Specializes a cached dataset to one named graph, adding a required graph IRI.
 */
package com.selrobex.drasator.cache;

import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;

import javax.annotation.Nullable;

public abstract class CachedGraph extends CachedDataset {

	private final IRI mGraphName;
	
	/**
	 * Package-private constructor; a null graphName fails only after the superclass checks pass.
	 */
	CachedGraph(final IRI cacheName, final String database, @Nullable final String refreshScript, final CacheTarget target, final IRI graphName) {
		super(cacheName, database, refreshScript, target);

		Preconditions.checkNotNull(graphName);

		mGraphName = graphName;
	}

	public IRI getGraphName() {
		return mGraphName;
	}
}
