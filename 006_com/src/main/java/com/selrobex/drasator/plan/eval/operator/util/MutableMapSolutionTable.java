/*
 * Mutable solution table that groups solutions by a key computed from chosen fields. Each add or
 * remove funnels the solution through mSolutionFunnel into mKeySink to get a SolutionKey, and
 * finds that key's group sequence or creates it through the supplier. It also keeps a running
 * count of stored solutions. Static factories pick the key scheme and whether the map and groups
 * are hash-based or insertion-ordered, and wrap the table in a Builder. immutable() snapshots the
 * map into an ImmutableMapSolutionTable.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Suppliers2;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionTable;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Funnel;

import java.util.Collection;
import java.util.Map;

public final class MutableMapSolutionTable extends AbstractMapSolutionTable<MutableSolutionSequence> implements MutableSolutionTable {

    /**
     * Makes a fresh, empty group the first time add sees a key.
     */
    private final Supplier<? extends MutableSolutionSequence> mSequenceSupplier;

    /**
     * Counts solutions across all groups, not keys. add and remove keep it in step, so size and
     * isEmpty need no walk over the map.
     */
    private int mSize = 0;

    /**
     * Creates an empty table that uses the solution's value as the key.
     *
     */
    public MutableMapSolutionTable() {
        // By default the groups are HashSetMutableSolutionSequence instances.
        this(Suppliers2.ofClass(HashSetMutableSolutionSequence.class));
    }

    /**
     * Return a table with a specific supplier for the MutableSolutionSequence.
     * @param theSeq the supplier for the sequence.
     */
    public MutableMapSolutionTable(final Supplier<? extends MutableSolutionSequence> theSeq) {
    		// A one-long key sink fed by the value funnel, so solutions are grouped by their value
    		// alone.
    		super(Maps.<SolutionKey, MutableSolutionSequence>newHashMap(), SolutionKeySinks.one(), SolutionFunnels.value());
    		mSequenceSupplier = theSeq;
    }

    /**
     * Create a new MapSolutionTable using the specific keys.
     *
     * @param theKeys the keys for the table.
     */
    public MutableMapSolutionTable(final int[] theKeys) {
        this(Suppliers2.ofClass(HashSetMutableSolutionSequence.class), theKeys);
    }

    /**
     * Return a table with a specific supplier for the MutableSolutionSequence and the specified keys.
     *
     * @param theSeq the supplier for the sequence.
     * @param theKeys the keys for the table.
     */
    public MutableMapSolutionTable(final Supplier<? extends MutableSolutionSequence> theSeq, final int[] theKeys) {
        // Null or empty key arrays fall back to a single-long sink. Otherwise the sink is sized to
        // the number of key indexes, e.g. {2, 3} gives a two-long key.
        super(Maps.<SolutionKey, MutableSolutionSequence>newHashMap(),
              theKeys == null || theKeys.length == 0 ? SolutionKeySinks.one() : SolutionKeySinks.many(theKeys.length),
              theKeys == null || theKeys.length == 0 ? SolutionFunnels.of(theKeys) : SolutionFunnels.of(theKeys));
        mSequenceSupplier = theSeq;
    }

    public MutableMapSolutionTable(final Map<SolutionKey, ? extends MutableSolutionSequence> theMap,
                                   final SolutionKeySink theKeySink,
                                   final Funnel<Solution> theSolutionFunnel,
                                   final Supplier<? extends MutableSolutionSequence> theSequenceSupplier) {
        super((Map<SolutionKey, MutableSolutionSequence>) theMap, theKeySink, theSolutionFunnel);
        mSequenceSupplier = theSequenceSupplier;
        mSize = theMap.size();
    }

    /**
     * Return a new builder for this table.
     *
     * @return the builder.
     */
    public static Builder builder() {
        // Builder over a table keyed by solution value with hash-set groups.
        return new Builder(new MutableMapSolutionTable());
    }

    /**
     * Return a new builder for this table with the given keys.
     *
     * @return the builder.
     */
    public static Builder builder(final int[] theKeys) {
        return new Builder(new MutableMapSolutionTable(theKeys));
    }

    public static SolutionTable.SolutionTableBuilder solution(final int theSize) {
        // With size 1 the key is field 0 in a single-long key. Otherwise the all() funnel feeds a
        // key sink sized to theSize, which must match the number of longs that funnel writes.
        if (theSize == 1) {
            return new Builder(new MutableMapSolutionTable(
                                       Maps.<SolutionKey, MutableSolutionSequence>newHashMap(),
                                       SolutionKeySinks.one(),
                                       SolutionFunnels.of(0),
                                       new Supplier<MutableSolutionSequence>() {
                                           @Override
                                           public MutableSolutionSequence get() {
                                               return new HashSetMutableSolutionSequence();
                                           }
                                       })
            );
        }
        else {
            return new Builder(new MutableMapSolutionTable(
                                       Maps.<SolutionKey, MutableSolutionSequence>newHashMap(),
                                       SolutionKeySinks.many(theSize),
                                       SolutionFunnels.all(),
                                       new Supplier<MutableSolutionSequence>() {
                                           @Override
                                           public MutableSolutionSequence get() {
                                               return new HashSetMutableSolutionSequence();
                                           }
                                       })
            );
        }
    }

    public static SolutionTable.SolutionTableBuilder orderedSolution(final int theSize) {
        if (theSize == 1) {
            return new Builder(new MutableMapSolutionTable(
                                       Maps.<SolutionKey, MutableSolutionSequence>newLinkedHashMap(),
                                       SolutionKeySinks.one(),
                                       SolutionFunnels.of(0),
                                       new Supplier<MutableSolutionSequence>() {
                                           @Override
                                           public MutableSolutionSequence get() {
                                               return new LinkedHashSetMutableSolutionSequence();
                                           }
                                       })
            );
        }
        else {
            return new Builder(new MutableMapSolutionTable(
                                       Maps.<SolutionKey, MutableSolutionSequence>newLinkedHashMap(),
                                       SolutionKeySinks.many(theSize),
                                       SolutionFunnels.all(),
                                       new Supplier<MutableSolutionSequence>() {
                                           @Override
                                           public MutableSolutionSequence get() {
                                               return new LinkedHashSetMutableSolutionSequence();
                                           }
                                       })
            );
        }
    }

    public static SolutionTable.SolutionTableBuilderFactory orderedFactory(final int theSize) {
        // Each get call builds a new, empty ordered table, so builders from the same factory share
        // no state.
        return new SolutionTable.SolutionTableBuilderFactory() {
            @Override
            public SolutionTable.SolutionTableBuilder get() {
                return orderedSolution(theSize);
            }
        };
    }

    /**
     * Group sequence backed by a linked hash set: solutions equal under equals are stored once,
     * and insertion order is kept.
     */
    static final class LinkedHashSetMutableSolutionSequence
            extends AbstractSolutionSequence
            implements MutableSolutionSequence {

        public LinkedHashSetMutableSolutionSequence() {
            super(Sets.<Solution>newLinkedHashSet());
        }

        public LinkedHashSetMutableSolutionSequence(final Collection<Solution> theSolutions) {
            super(Sets.<Solution>newLinkedHashSet(theSolutions));
        }

        @Override
        public boolean add(final Solution theSoln) {
            return mSolutions.add(theSoln);
        }

        @Override
        public boolean remove(final Solution theSoln) {
            return mSolutions.remove(theSoln);
        }
    }

    @Override
    public boolean add(Solution theSoln) {

        Preconditions.checkArgument(theSoln != null, "Cannot add a null solution");

        // hash the solution based on the specified keys
        SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSoln);

        // Groups are created lazily, so the map only holds keys that have at least one solution.
        MutableSolutionSequence aGroup = mMap.get(aKey);
        if (aGroup == null) {
            aGroup = mSequenceSupplier.get();
            mMap.put(aKey, aGroup);
        }

        // The count rises only when the group accepts the solution. With the set-backed groups, a
        // second add of an equal solution returns false, so adding s twice leaves size 1.
        if (aGroup.add(theSoln)) {
            ++mSize;
            return true;
        }

        return false;
    }

    @Override
    public boolean remove(Solution theSoln) {
        Preconditions.checkArgument(theSoln != null, "Cannot remove a null solution");

        SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSoln);
        MutableSolutionSequence aGroup = mMap.get(aKey);
        // An unknown key, or a solution absent from its group, leaves the table untouched and
        // returns false.
        if (aGroup == null || !aGroup.remove(theSoln)) {
            return false;
        }

        --mSize;

        // Empty groups are dropped, so the map never keeps a key with no solutions, which matches
        // how add creates them.
        if (aGroup.isEmpty()) {
            mMap.remove(aKey);
        }

        return true;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public long size() {
        return mSize;
    }

    public ImmutableMapSolutionTable immutable() {
        // Map entries are copied into an ImmutableMap together with the current count, key sink
        // and funnel, so keys added to this table later do not appear in the snapshot.
        return new ImmutableMapSolutionTable(ImmutableMap.copyOf(mMap), mSize, mKeySink, mSolutionFunnel);
    }

    private static final class Builder implements SolutionTable.SolutionTableBuilder {

        private MutableMapSolutionTable mTable;

        private Builder(MutableMapSolutionTable theTable) {
            mTable = theTable;
        }

        @Override
        public SolutionTable.SolutionTableBuilder add(final Solution theSolution) {
            // The boolean from the table's add is ignored, so a rejected duplicate is dropped
            // silently.
            mTable.add(theSolution);
            return this;
        }

        @Override
        public SolutionTable build() {
            // Returns the table itself, not a copy.
            return mTable;
        }

        @Override
        public void close() throws OperatorException {
            // no op
        }
    }
}
