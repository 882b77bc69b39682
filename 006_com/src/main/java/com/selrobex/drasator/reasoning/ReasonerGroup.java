/*
 * Holds at most one Reasoner for each reasoning type, built lazily from whichever factories the
 * injector supplies. Every factory receives the same metadata supplier, which adds the reasoning
 * limit and the database home directory to the base metadata. The reasoner map is filled on first
 * access under the group's lock and reused afterwards. close and markDirty are passed to every
 * built reasoner, and performReasoning runs all reasoners at once over one index connection and
 * waits for all of them.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A group of reasoners, one for each available reasoning type
 */
public final class ReasonerGroup {

    /**
     * Provides Metadata objects which include the reasoning limit info
     */
    private static class AugmentedMetadataSupplier implements Supplier<Metadata> {
        private final File mSystemDir;
        private final Supplier<Metadata> mDelegate;
        private final Provider<ReasoningLimit> mReasoningLimit;
        /**
         * The last base metadata seen and its augmented copy; the pair is rebuilt only when the
         * delegate returns a different instance.
         */
        private Metadata mBaseMetadata;
        private Metadata mAugmentedMetadata;


        public AugmentedMetadataSupplier(final Supplier<Metadata> theDelegate, final Provider<ReasoningLimit> theReasoningLimit, final File theSystemDir) {
            mDelegate = theDelegate;
            mReasoningLimit = theReasoningLimit;
            mSystemDir = theSystemDir;
        }

        @Override
        public synchronized Metadata get() {
            Metadata aBaseMetadata = mDelegate.get();

            // The comparison is by identity, so a new Metadata object from the delegate discards
            // the cache even if its contents are equal.
            if (aBaseMetadata != mBaseMetadata) {
                mBaseMetadata = null;
                mAugmentedMetadata = null;
            }

            if (mAugmentedMetadata == null) {
                synchronized (this) {
                    mBaseMetadata = aBaseMetadata;

                    String aName = mBaseMetadata.get(DatabaseOptions.NAME);
                    // The database home is the system directory joined with the database name, so
                    // "db1" gives <system dir>/db1; without a name, HOME is set to null.
                    File aDbHome = aName == null ? null : new File(mSystemDir, aName);

                    // The augmented copy is made immutable so that callers sharing the cached
                    // value cannot change it; the base metadata is left as it is.
                    mAugmentedMetadata = mBaseMetadata.copy().set(ReasoningLimit.KEY, mReasoningLimit.get()).set(IndexOptions.HOME, aDbHome).immutable();
                }
            }

            return mAugmentedMetadata;
        }
    }

    /**
     * Types without an injected factory get no entry, so getReasoner returns null for them.
     */
    private final Map<ReasoningType, Reasoner> mReasoners = Maps.newHashMap();

    /**
     * Optional injection leaves the field null when there is no binding for this qualifier; the
     * other five factory fields work the same way.
     */
    @Inject(optional = true)
    @QL
    @Nullable
    private ReasonerFactory mQLReasoner;

    @Inject(optional = true)
    @RL
    @Nullable
    private ReasonerFactory mRLReasoner;

    @Inject(optional = true)
    @EL
    @Nullable
    private ReasonerFactory mELReasoner;

    @Inject(optional = true)
    @RDFS
    @Nullable
    private ReasonerFactory mRDFSReasoner;

    @Inject(optional = true)
    @DL
    @Nullable
    private ReasonerFactory mDLReasoner;

    @Inject(optional = true)
    @SL
    @Nullable
    private ReasonerFactory mSLReasoner;

    private boolean init = false;

    private final Supplier<Metadata> mOptions;

    @Inject
    private ReasonerGroup(@Assisted final Supplier<Metadata> theOptions, final Provider<ReasoningLimit> theReasoningLimit, @Named("drasator.home") final File theSystemDir) {
        mOptions = new AugmentedMetadataSupplier(theOptions, theReasoningLimit, theSystemDir);
    }

    private Map<ReasoningType, Reasoner> getReasonerMap() {
        synchronized (this) {
            // Each present factory creates its reasoner with the shared augmented supplier, in the
            // fixed order QL, EL, RL, RDFS, DL, SL.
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

            // Setting the flag makes later calls return the existing map without creating the
            // reasoners again.
            init = true;
        }

        return mReasoners;
    }

    public final Reasoner getReasoner(ReasoningType theType) {
        return getReasonerMap().get(theType);
    }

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

    public final void performReasoning(final IndexConnection ic) throws ExecutionException, InterruptedException {
        // The tasks run on the shared executor, and executeAndWait blocks until every reasoner has
        // finished.
        ExecutionGroup aExec = ExecutionGroup.concurrent(DrasatorExecutor.get());

        for(final Reasoner aReasoner : this.getReasonerMap().values()) {
            aExec.add(new PerformReasoning(aReasoner, ic));
        }
        aExec.executeAndWait();
    }

    private final class PerformReasoning implements Callable<Void> {
        private final Reasoner mReasoner;
        private final IndexConnection mConnection;

        private PerformReasoning(final Reasoner theReasoner, final IndexConnection theConnection) {
            mReasoner = theReasoner;
            mConnection = theConnection;
        }

        @Override
        public Void call() throws Exception {
            // Each task opens its own connection on the shared index connection and wraps the
            // reasoning in begin and commit.
            ReasonerConnection c = mReasoner.openConnection(mConnection);
            c.begin();
            c.performReasoning();
            c.commit();

            return null;
        }
    }
}
