/*
 * Holds up to six profile reasoners, each built lazily from an optionally injected
 * ReasonerFactory, and runs group-wide operations over them. Every reasoner receives the same
 * options supplier, which wraps the caller's supplier and adds the injected ReasoningLimit to the
 * metadata. The first call to getReasoner, close, markDirty or performReasoning fills the map
 * under the group's lock, and later calls reuse it. performReasoning runs one task per reasoner
 * concurrently and waits for all of them.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * <p>Layer of abstraction over one or many {@link Reasoner} instances</p>
 *
 *
 */
public final class ReasonerGroup {
	/**
	 * Caches a copy of the delegate's metadata with ReasoningLimit.KEY set, and rebuilds it only
	 * when the delegate returns a different instance.
	 */
	private static class AugmentedMetadataSupplier implements Supplier<Metadata> {

		private final Supplier<Metadata> mDelegate;

		private final Provider<ReasoningLimit> mReasoningLimit;

		/**
		 * The delegate result that the cached copy was built from; it is reset together with
		 * mAugmentedMetadata.
		 */
		private Metadata mBaseMetadata;
		private Metadata mAugmentedMetadata;

		public AugmentedMetadataSupplier(Supplier<Metadata> theDelegate, Provider<ReasoningLimit> theReasoningLimit) {
			mDelegate = theDelegate;
			mReasoningLimit = theReasoningLimit;
		}

		@Override
		public synchronized Metadata get() {
			Metadata aBaseMetadata = mDelegate.get();
			// Compares by identity, so an equal but distinct Metadata object still forces a
			// rebuild.
			if (aBaseMetadata != mBaseMetadata) {
				mBaseMetadata = null;
				mAugmentedMetadata = null;
			}

			if (mAugmentedMetadata == null) {
				synchronized (this) {
					mBaseMetadata = aBaseMetadata;
					// The limit provider is consulted on each rebuild, so the key holds the limit
					// current at that moment, and the copy is cached only after immutable().
					mAugmentedMetadata = mBaseMetadata.copy()
							.set(ReasoningLimit.KEY, mReasoningLimit.get())
							.immutable();
				}
			}
			return mAugmentedMetadata;
		}
	}

	/**
	 * Map of the reasoners in this group.
	 */
	private final Map<ReasoningType, Reasoner> mReasoners = Maps.newHashMap();

	/**
	 * QL profile reasoner.
	 */
	@Inject(optional=true)@QL
	@Nullable
	private ReasonerFactory mQLReasoner;

	/**
	 * RL profile reasoner.
	 */
	@Inject(optional=true)@RL
	@Nullable
	private ReasonerFactory mRLReasoner;

	/**
	 * EL profile reasoner.
	 */
	@Inject(optional=true)@EL
	@Nullable
	private ReasonerFactory mELReasoner;

	/**
	 * RDFS profile reasoner.
	 */
	@Inject(optional=true)@RDFS
	@Nullable
	private ReasonerFactory mRDFSReasoner;

	/**
	 * OWL 2 DL profie reasoner.
	 */
	@Inject(optional=true)@DL
	@Nullable
	private ReasonerFactory mDLReasoner;

	/**
	 * SL profile reasoner factory; like the other optional fields, Guice leaves it null when no
	 * binding with this annotation exists.
	 */
	@Inject(optional=true)@SL
	@Nullable
	private ReasonerFactory mSLReasoner;

	/**
	 * Has the reasoner set been initialized
	 */
	private boolean init = false;

	/**
	 * The augmented supplier handed to every factory, built once in the constructor so that all
	 * reasoners share one cache.
	 */
	private final Supplier<Metadata> mOptions;

	/**
	 * Created through ReasonerGroupFactory: the caller supplies the options and Guice supplies the
	 * limit provider.
	 */
	@Inject
	private ReasonerGroup(@Assisted Supplier<Metadata> theOptions, Provider<ReasoningLimit> theReasoningLimit) {
		super();

		mOptions = new AugmentedMetadataSupplier(theOptions, theReasoningLimit);
	}

	/**
	 * Get the map of reasoners
	 * @return
	 */
	private Map<ReasoningType, Reasoner> getReasonerMap() {
		// The first caller builds every reasoner while the others wait on the lock; once init is
		// true, the factories are not called again.
		synchronized (this) {
			if (!init) {
				if (mQLReasoner != null) {
					mReasoners.put(ReasoningType.QL, mQLReasoner.create(mOptions));
				}
				if (mELReasoner != null) {
					mReasoners.put(ReasoningType.EL, mELReasoner.create(mOptions));
				}
				if (mRLReasoner != null) {
					mReasoners.put(ReasoningType.RL, mRLReasoner.create(mOptions));
				}
				if (mRDFSReasoner != null) {
					mReasoners.put(ReasoningType.RDFS, mRDFSReasoner.create(mOptions));
				}
				if (mDLReasoner != null) {
					mReasoners.put(ReasoningType.DL, mDLReasoner.create(mOptions));
				}
				if (mSLReasoner != null) {
					mReasoners.put(ReasoningType.SL, mSLReasoner.create(mOptions));
				}
			}
			// Set even when no factory was injected, which leaves an empty map; getReasoner then
			// returns null for every type.
			init = true;
		}

		// Returned outside the lock; mReasoners is written only while init is still false.
		return mReasoners;
	}

	/**
	 * Get reasoning for the input profile
	 * @param theType
	 * @return
	 */
	public final Reasoner getReasoner(ReasoningType theType) {
		// Null when no factory was bound for this profile.
		return getReasonerMap().get(theType);
	}

	/**
	 * Triggers the lazy build first, so closing a group that was never used still creates its
	 * reasoners and then closes them.
	 */
	public final void close() {
		for (Reasoner aReasoner : getReasonerMap().values()) {
			aReasoner.close();
		}
	}

	public final void markDirty() {
		for (Reasoner aReasoner : getReasonerMap().values()) {
			aReasoner.markDirty();
		}
	}

	/**
	 * <p>Prepare the reasoners of this group for query answering or schema based query rewriting and optimization.</p>
	 *
	 * @param ic the {@link IndexConnection} to use to perform reasoning
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	public final void performReasoning(final IndexConnection ic) throws ExecutionException, InterruptedException {
		// Adds one Callable per reasoner; executeAndWait blocks until all of them finish.
		ExecutionGroup<Void> aExec = ExecutionGroup.concurrent(DrasatorExecutor.get());

		for (Reasoner aReasoner : getReasonerMap().values()) {
			aExec.add(new PerformReasoning(aReasoner, ic));
		}

		aExec.executeAndWait();
	}

	/**
	 * Callable to perform reasoning
	 */
	private final class PerformReasoning implements Callable<Void> {
		/**
		 * The reasoner
		 */
		private final Reasoner mReasoner;

		/**
		 * The connection to use
		 */
		private final IndexConnection mConnection;

		private PerformReasoning(final Reasoner theReasoner, final IndexConnection theConnection) {
			mReasoner = theReasoner;
			mConnection = theConnection;
		}

		@Override
		public Void call() throws Exception {
			// Each task opens its own connection on the shared index connection, then runs begin,
			// performReasoning and commit in that order. If performReasoning throws, commit is
			// skipped and the exception leaves call.
			ReasonerConnection c = mReasoner.openConnection(mConnection);

			c.begin();
			c.performReasoning();
			c.commit();

			return null;
		}
	}
}
