/*
 * Indexes solutions in a memory-managed hash table keyed on chosen variables, so that probe
 * solutions can be matched against them. The Builder stores each added solution's bytes with a
 * multi-key comparator over theKeyVars. build hands the table to an MMSolutionTable that stops and
 * disposes it on close, while buildFlyweight hands it to one whose close does nothing. Lookups
 * start the table on the first compatibleWith and reuse one iterator for every probe. The
 * builder's reset, mayReset and disposeSequence let the same table be cleared, or stopped and
 * filled again, between builds.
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
import com.selrobex.drasator.plan.eval.operator.CancelHook;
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
     * Builder.mayReset clears the table only above this many entries; a smaller table is stopped
     * and kept.
     */
    private static final long RESET_THRESHOLD = 32_000;

    private final HashTable mHashTable;

    /**
     * Entry count copied from the builder when the table is built; it is final and not updated by
     * lookups.
     */
    private final long mSize;

    /**
     * Makes compatibleWith call start on the hash table at most once per instance.
     */
    private boolean mStarted = false;

    private boolean mClosed = false;

    private final SolutionIO<Solution> mSolutionIO;

    /**
     * True for tables from build, which stop and dispose the hash table on close; false for
     * buildFlyweight, whose close leaves the table to the builder.
     */
    private final boolean mCloseTable;

    // Use the same iterator instance for all lookups
    private final ReusableTapeToSolutionIterator<TapeIterator> mLookupIterator;

    private MMSolutionTable(HashTable theTable, SolutionIO<Solution> theIO, long theSize, boolean theCloseTable) {
        mHashTable = theTable;
        mSolutionIO = theIO;
        mSize = theSize;
        mCloseTable = theCloseTable;
        // Created without a tape iterator; compatibleWith installs one for each lookup.
        mLookupIterator = new ReusableTapeToSolutionIterator<>(null, mSolutionIO);
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        // Do not support iteration
        throw new UnsupportedOperationException("Memory managed hashtable does not support iteration");
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {

        // The table is started on the first lookup, not at construction.
        if (!mStarted) {
            mHashTable.start();
            mStarted = true;
        }

        // The probe's bytes are matched with the key comparator; the shared iterator gets the new
        // tape, so an iterator returned by an earlier call now yields these results instead.
        mLookupIterator.setTapeIterator(mHashTable.lookUpByKey(mSolutionIO.getReader(theSoln)));

        return mLookupIterator;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public void close() throws OperatorException {
        if (!mClosed && mCloseTable) {
            mClosed = true;
            mHashTable.stop();
            mHashTable.dispose(mHashTable.getId());
        }
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        // Walks the key matches and compares each with the probe by equality, so a stored solution
        // must match fully, not only on its key; this uses up the shared lookup iterator.
        return Iterators.contains(compatibleWith(theSolution), theSolution);
    }

    public static SolutionTable.SolutionTableBuilder builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, CancelHook theCancelHook, SolutionFactory<?> theFactory, int[] theKeyVars, long theEstimatedCardinality) {
        return new MMSolutionTable.Builder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theFactory, theKeyVars, theEstimatedCardinality, theCancelHook);
    }

    public static SolutionTable.SolutionTableBuilderFactory<?> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, int[] theKeyVars, long theEstimatedCardinality) {
        return theCancelHook -> builder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook, theFactory, theKeyVars, theEstimatedCardinality);
    }

    private static final class Builder extends AbstractBuilder<HashTable> implements SolutionTableBuilder, SolutionSequence.ResettableBuilder {

        final Comparator mDefaultComparator;
        final long mEstimatedCardinality;

        Builder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theFactory, int[] theKeyVars, long theEstimatedCardinality, CancelHook theCancelHook) {
            super(theFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theCancelHook);

            // Only theKeyVars take part in hashing and matching, so solutions that agree on those
            // values are returned by the same lookup.
            mDefaultComparator = SolutionComparators.multiKey(theKeyVars, mSolutionIO);

            mEstimatedCardinality = theEstimatedCardinality;
        }

        @Override
        public SolutionTable build() throws OperatorException {

            preBuild();

            // A table with no entries becomes the shared empty SolutionTables instance rather than
            // an MMSolutionTable.
            return mSize == 0
                    ? SolutionTables.empty()
                    : new MMSolutionTable(mSequence, mSolutionIO, mSize, true);
        }

        @Override
        public void reset() {
            mBuilt = false;
            if (mSequence != null) {
                // Clears the entries of the current table and restarts the count; with no table
                // yet created only mBuilt changes.
                mSequence.reset(mSequence.getId());
                mSize = 0;
            }
        }

        @Override
        public void mayReset() {
            // Example: after 40,000 adds the table is cleared; after 500 it is only stopped, and
            // both its entries and mSize are kept for the next build.
            if (mSize > RESET_THRESHOLD) {
                reset();
            } else if (mSequence != null) {
                mBuilt = false;
                mSequence.stop();
            }
        }

        @Override
        public SolutionTable buildFlyweight() {
            // The flyweight shares mSequence without owning it; stopping and disposing stay with
            // the builder's disposeSequence.
            return mSize == 0
                    ? SolutionTables.empty()
                    : new MMSolutionTable(mSequence, mSolutionIO, mSize, false);
        }

        @Override
        HashTable initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemType, OperationTracker theTracker) {
            DefaultHashTable aTable;

            // A positive estimate within the int range is used as a sizing hint. Zero, a negative
            // estimate or one beyond the int range uses the default size.
            if (mEstimatedCardinality > 0 && mEstimatedCardinality <= Integer.MAX_VALUE) {
                aTable = new DefaultHashTable(theSpillingBufferSize, theMemoryContext, theMemType, mDefaultComparator, (int) mEstimatedCardinality, theTracker);
            } else {
                aTable = new DefaultHashTable(theSpillingBufferSize, theMemoryContext, theMemType, mDefaultComparator, theTracker);
            }
            // createHashTable allocates a table and gotoHashTable selects it; getId in reset and
            // dispose then refers to this table.
            aTable.gotoHashTable(aTable.createHashTable());

            return aTable;
        }

        @Override
        void disposeSequence() {
            // Stop comes before dispose, the same order close uses on an owning table.
            mSequence.stop();
            mSequence.dispose(mSequence.getId());
        }

        @Override
        void add(ByteReader theSolution) throws IOException {
            // Solutions arrive already serialized and go straight into the table through put.
            mSequence.put(theSolution);
        }
    }
}
