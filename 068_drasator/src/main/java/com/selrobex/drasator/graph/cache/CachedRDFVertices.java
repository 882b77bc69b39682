/*
 * Stores cached vertices by id in three Guava cache maps, one for new entries, one for unmodified
 * and one for modified. Single lookups check the maps in that order. GuavaBuilder sets every map
 * to concurrency level 1. Only the unmodified map can be given a size bound; its removal listener
 * insists that evicted vertices be unmodified or detached, and detaches those evicted for size.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.GuavaCacheMap;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import com.drasator.stark.Resource;

@SuppressWarnings("SameParameterValue")
class CachedRDFVertices extends AbstractCachedDictionaryCollection<Resource, CachedRDFVertex, GuavaCacheMap<Resource, CachedRDFVertex>> {

	CachedRDFVertices(final CacheBuilder<Resource, CachedRDFVertex> theNewBuilder, final CacheBuilder<Resource, CachedRDFVertex> theUnmodifiedBuilder, final CacheBuilder<Resource, CachedRDFVertex> theModifiedBuilder) {
		super(new GuavaCacheMap<>(theNewBuilder), new GuavaCacheMap<>(theUnmodifiedBuilder), new GuavaCacheMap<>(theModifiedBuilder));
	}

	@Override
	GuavaCacheMap<Resource, CachedRDFVertex> createCollection() {
		return new GuavaCacheMap<>(builder().defaultBuilder());
	}

	@Override
	public Resource keyOf(final CachedRDFVertex theElement) {
		return theElement.getId();
	}

	/**
	 * Returns the first hit among new, unmodified and modified maps, or null when the id is in
	 * none of them.
	 */
	public CachedRDFVertex lookup(final Resource theID) {
		CachedRDFVertex aCached = mNew.get(theID);
		if(aCached != null) {
			return aCached;
		}

		aCached = mUnmodified.get(theID);
		if(aCached != null) {
			return aCached;
		}


		return mModified.get(theID);
	}

	/**
	 * Yields matches from the new map, then the unmodified map, then the modified map.
	 */
	public Iterator<CachedRDFVertex> lookup(final Set<Resource> theIDs) {
		return Iterators.concat(CachedCollectionUtils.lookup(mNew, theIDs),
		                        CachedCollectionUtils.lookup(mUnmodified, theIDs),
		                        CachedCollectionUtils.lookup(mModified, theIDs));
	}

	static GuavaBuilder builder() {
		return new GuavaBuilder();
	}

	@Override
	public Iterator<CachedRDFVertex> created(Collection<Resource> theKeys) {
		// Only the new-entries map is consulted.
		return CachedCollectionUtils.lookup(mNew, theKeys);
	}

	static class GuavaBuilder {

		/**
		 * Starts unbounded; withEviction may replace it with a size-bounded builder.
		 */
		private CacheBuilder mUnmodifiedBuilder = defaultBuilder();

		CachedRDFVertices build() {
			return (mUnmodifiedBuilder == null) ? new CachedRDFVertices(defaultBuilder(), defaultBuilder(), defaultBuilder()) : new CachedRDFVertices(defaultBuilder(), mUnmodifiedBuilder, defaultBuilder());
		}

		CacheBuilder defaultBuilder() {
			return CacheBuilder.newBuilder()
			                   .concurrencyLevel(1);
		}

		GuavaBuilder withEviction(int theMaxSize) {
			// A negative size keeps the map unbounded. Zero sets maximumSize(0), which in Guava
			// evicts each entry as soon as it is inserted.
			if (theMaxSize >= 0) {
				mUnmodifiedBuilder = defaultBuilder()
					.maximumSize(theMaxSize)
					.removalListener(new RemovalListener<Resource, CachedRDFVertex>() {
					@Override
					public void onRemoval(final RemovalNotification<Resource, CachedRDFVertex> theNotification) {
						CachedRDFVertex aRemoved = theNotification.getValue();

						if(aRemoved != null) {
							// Throws IllegalArgumentException from the listener for a modified
							// vertex; removals for other causes, such as explicit invalidation,
							// are checked but not detached.
							Preconditions.checkArgument(aRemoved.isUnmodified() || aRemoved.isDetached(), "Cannot evict a modified vertex from the cache");

							// a vertex evicted because the cache is over its size limit is detached
							if(theNotification.getCause() == RemovalCause.SIZE) {
								aRemoved.detach();
							}
						}
					}
				});
			}
			else {
				mUnmodifiedBuilder = defaultBuilder();
			}

			return this;
		}

	}
}
