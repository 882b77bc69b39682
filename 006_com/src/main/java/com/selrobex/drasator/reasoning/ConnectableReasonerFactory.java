/*
 * Builds a ConnectableReasoner for an index so that every reasoner for the same Index object
 * shares one ReasonerGroup. create looks up the group in a cache with weak keys, which compares
 * Index objects by identity and drops an entry once its Index is garbage collected. If no group is
 * cached, create builds one from the metadata.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;

/**
 * <p>Factory for creating a {@link ConnectableReasoner}</p>
 */
@Singleton
public final class ConnectableReasonerFactory implements ConnectableFactory<ConnectableReasoner> {

	/**
	 * The reasoner groups to access
	 */
	private final ReasonerGroupFactory mReasonerGroup;

	/**
	 * The reasoner groups already created, per index
	 */
	private final Cache<Index, ReasonerGroup> mCache = CacheBuilder.newBuilder().weakKeys().concurrencyLevel(Runtime.getRuntime().availableProcessors()).build();

	@Inject
	public ConnectableReasonerFactory(final ReasonerGroupFactory theReasonerGroup) {
		mReasonerGroup = theReasonerGroup;
	}

	@Override
	public Optional<ConnectableReasoner> create(final ConnectableMetadata theMetadata, final Index theIndex) {
		ReasonerGroup aReasonerGroup;

		// The lock makes the lookup and the put one step, so two concurrent callers for the same
		// index cannot each create a group.
		synchronized (mCache) {
			aReasonerGroup = mCache.getIfPresent(theIndex);

			if (aReasonerGroup == null) {
				aReasonerGroup = mReasonerGroup.create(theMetadata);

				mCache.put(theIndex, aReasonerGroup);
			}
		}

		// Each call returns a new wrapper over the cached group.
		return Optional.of(new ConnectableReasoner(aReasonerGroup));
	}

	@Override
	public Optional<ConnectableReasoner> restore(final ConnectableMetadata theMetadata,
	                                             final Index theIndex,
	                                             final Backup theBackup,
	                                             final PrintStream theStream) throws Exception {
		// The backup is ignored because a reasoner's backup writes no data, so restoring is the
		// same as creating.
		return create(theMetadata, theIndex);
	}
}
