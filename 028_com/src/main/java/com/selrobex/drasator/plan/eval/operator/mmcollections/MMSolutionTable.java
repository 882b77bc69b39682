/*
 * Looks up solutions by key in a memory-managed hash table keyed on the chosen key variables. The
 * Builder creates a DefaultHashTable in initSequence and puts serialized solutions into it. build
 * or buildFlyweight then wraps the table in an MMSolutionTable, or returns the empty table when
 * nothing was added. A table starts the hash table on its first lookup and reuses one iterator for
 * every lookup; full iteration is unsupported. Only tables from build release the hash table on
 * close, while flyweight tables leave it with the builder, which can reset or stop it.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.google.common.collect.Iterators;

import java.io.IOException;

public class MMSolutionTable implements SolutionTable {

    /**
     * Builder.mayReset empties the hash table only when its size is above this value; smaller
     * tables are only stopped.
     */
    private static final long RESET_THRESHOLD = 32_000;

    private final HashTable mHashTable;

    /**
     * Holds the builder's count when the table was built; later activity in the builder does not
     * change it.
     */
    private final long mSize;

    private boolean mStarted = false;

    private boolean mClosed = false;

    private final SolutionIO<Solution> mSolutionIO;

    /**
     * True for tables from build and false for flyweights; close disposes the hash table only when
     * this is true.
     */
    private final boolean mCloseTable;

    /**
     * Created without a tape iterator; compatibleWith installs one for each lookup.
     */
    private final ReusableTapeToSolutionIterator<TapeIterator> mLookupIterator;

    private MMSolutionTable(final HashTable theTable, final SolutionIO<Solution> theIO, final long theSize, final boolean theCloseTable) {
        mHashTable = theTable;
        mSolutionIO = theIO;
        mSize = theSize;
        mCloseTable = theCloseTable;
        mLookupIterator = new ReusableTapeToSolutionIterator<>(null, mSolutionIO);
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        throw new UnsupportedOperationException("Memory managed hashtable does not support iteration");
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
        // The hash table is started lazily on the first lookup, and only once per table instance.
        if (!mStarted) {
            mHashTable.start();
            mStarted = true;
        }

        // Every lookup returns this same iterator object. A new call replaces the tape iterator
        // and drops any pending element, so one lookup's results must be used up before the next
        // lookup starts.
        mLookupIterator.setTapeIterator(mHashTable.lookUpByKey(mSolutionIO.getReader(theSoln)));
        return mLookupIterator;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        // Flyweight tables never dispose. For owned tables, mClosed stops stop and dispose from
        // running twice.
        if (!mClosed && mCloseTable) {
            mClosed = true;
            mHashTable.stop();
            mHashTable.dispose(mHashTable.getId());
        }
    }

    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {
        // The key lookup narrows the candidates to entries with matching key variables.
        // Iterators.contains then tests each candidate with equals against the given solution.
        return Iterators.contains(compatibleWith(theSolution), theSolution);
    }

    public static SolutionTableBuilder builder(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                               final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final OperationTracker theTracker,
                                               final SolutionFactory<?> theFactory, final int[] theKeyVars, final long theEstimatedCardinality) {
        return new Builder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theFactory, theKeyVars, theEstimatedCardinality, theTracker);
    }

    public static SolutionTableBuilderFactory<?> factory(final int theSpillingBufferSize, final MemoryContext theMemoryContext,
                                                         final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, final SolutionFactory<?> theFactory,
                                                         final int[] theKeyVars, final long theEstimatedCardinality) {
        return (theCancelHook) -> builder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook,
                theFactory,
                theKeyVars,
                theEstimatedCardinality);
    }

    private static final class Builder extends AbstractBuilder<HashTable> implements SolutionTableBuilder, SolutionSequence.ResettableBuilder {

        final Comparator mDefaultComparator;

        final long mEstimatedCardinality;

        Builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, final int[] theKeyVars, long theEstimatedCardinality, OperationTracker theTracker) {
            super(theFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
            // The comparator built over theKeyVars decides which stored solutions a lookup treats
            // as matching.
            mDefaultComparator = SolutionComparators.multiKey(theKeyVars, mSolutionIO);
            mEstimatedCardinality = theEstimatedCardinality;
        }

        @Override
        public SolutionTable build() throws OperatorException {
            preBuild();
            // A size of 0 gives SolutionTables.empty() even when a hash table was already created.
            return mSize == 0 ? SolutionTables.empty() : new MMSolutionTable(mSequence, mSolutionIO, mSize, true);
        }

        @Override
        public void reset() {
            // mBuilt is cleared even when no hash table exists; only an existing table is reset
            // and its count set to zero.
            mBuilt = false;
            if (mSequence != null) {
                mSequence.reset(mSequence.getId());
                mSize = 0;
            }
        }

        @Override
        public void mayReset() {
            // Above RESET_THRESHOLD the contents are discarded. Otherwise the table is stopped
            // with its entries kept, and mBuilt is cleared. For example, 40,000 entries are reset,
            // while 500 are kept.
            if (mSize > RESET_THRESHOLD) {
                reset();
            } else {
                if (mSequence != null) {
                    mBuilt = false;
                    mSequence.stop();
                }
            }
        }

        @Override
        public SolutionTable buildFlyweight() {
            // Unlike build, this skips preBuild. The result shares the builder's hash table and
            // never disposes it on close.
            return mSize == 0 ? SolutionTables.empty() : new MMSolutionTable(mSequence, mSolutionIO, mSize, false);
        }

        @Override
        HashTable initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemType, OperationTracker theTracker) {
            // Uses the same sizing rule as MMSolutionSet: a positive estimate is narrowed to int
            // and used as the initial size.
            final HashTable aHashTable = mEstimatedCardinality > 0 ?
                    new DefaultHashTable(theSpillingBufferSize, theMemoryContext, theMemType, mDefaultComparator, (int) mEstimatedCardinality, theTracker)
                    : new DefaultHashTable(theSpillingBufferSize, theMemoryContext, theMemType, mDefaultComparator, theTracker);
            aHashTable.gotoHashTable(aHashTable.createHashTable());
            return aHashTable;
        }

        @Override
        void disposeSequence() {
            // stop comes before dispose, the same order MMSolutionTable.close uses.
            mSequence.stop();
            mSequence.dispose(mSequence.getId());
        }

        @Override
        void add(ByteReader theSolution) throws IOException {
            // Entries are added with put, not putIfAbsent, so this method does not filter out
            // duplicates the way MMSolutionSet does.
            mSequence.put(theSolution);
        }
    }
}
