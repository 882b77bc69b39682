/*
 * Creates ConnectableReasoner instances and shares one ReasonerGroup per index through a
 * weak-keyed cache. Every create or restore for the same live index reuses that group, so all its
 * connectables see the same reasoners and the same dirty state. Once the index is no longer
 * strongly referenced, its entry can be collected, and a later create builds a new group. Restore
 * reads nothing from the backup and simply creates.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.PrintStream;

/**
 * <p>Connectable factory for reasoner interface</p>
 * 
 * 
 */
@Singleton
public final class ConnectableReasonerFactory implements ConnectableFactory<ConnectableReasoner> {

	private final ReasonerGroupFactory mReasonerGroup;

	/**
	 * Guava weak keys compare by identity, so only the very same Index object finds a cached
	 * group; concurrency is sized to the processor count.
	 */
	private final Cache<Index, ReasonerGroup> mCache = CacheBuilder.newBuilder()
	                                                               .weakKeys()
	                                                               .concurrencyLevel(Runtime.getRuntime().availableProcessors())
	                                                               .build();

	@Inject
	public ConnectableReasonerFactory(final ReasonerGroupFactory theReasonerGroup) {
		mReasonerGroup = theReasonerGroup;
	}

	@Override
	public Optional<ConnectableReasoner> create(final ConnectableMetadata theMetadata, final Index theIndex) {
		ReasonerGroup aReasonerGroup;
		// Lookup and insert run under one lock, so two threads creating for the same index cannot
		// build two groups.
		synchronized (mCache) {
			aReasonerGroup = mCache.getIfPresent(theIndex);
			if(aReasonerGroup == null) {
				aReasonerGroup = mReasonerGroup.create((Supplier) theMetadata);
				mCache.put(theIndex, aReasonerGroup);
			}
		}

		return Optional.<ConnectableReasoner>of(new ConnectableReasoner(aReasonerGroup));
	}

	@Override
	public Optional<ConnectableReasoner> restore(final ConnectableMetadata theMetadata,
	                                             final Index theIndex,
	                                             final Backup theBackup,
	                                             PrintStream theStream) throws Exception {
		// nothing to restore, the connectable is simply created
		return create(theMetadata, theIndex);
	}
}
