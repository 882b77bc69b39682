/*
 * Stores solutions grouped by the values of a fixed set of key positions, in one array split into
 * two halves that are addressed by two hashes of the same key, in the manner of cuckoo hashing.
 * Each add or lookup funnels the solution once into two XOR-accumulating hashers and a key sink.
 * The first hash picks a slot in the lower half and the second picks a slot in the upper half, and
 * the stored key decides which slot, if any, belongs to the solution. When both slots hold other
 * keys, insert moves occupants back and forth between the halves and doubles the array if they
 * don't settle. The size field counts solutions across all groups, while each slot holds a whole
 * group.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Pair;
import com.selrobex.common.hash.AbstractHasher;
import com.selrobex.common.hash.ConcatenatedPrimitiveSink;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionTable;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.hash.PrimitiveSink;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Set;

/**
 * <p>
 * An in-memory, hashed implementation of {@link com.selrobex.drasator.plan.eval.operator.MutableSolutionTable}.  This implementation
 * uses a hash strategy similar to cuckoo hashing to reduce the probability of collisions.
 * </p>
 */
public final class SolutionTableImpl implements MutableSolutionTable {

    /**
     * Builds a table keyed on the given key positions, and the collection must not be empty. One
     * key gets the single-key funnel and sink. More keys are copied into an int array that the
     * multi-key funnel and every multi-key sink share. Each group is a new
     * HashSetMutableSolutionSequence.
     */
    public static MutableSolutionTable createTable(final Collection<Integer> theKeys) {

        Preconditions.checkArgument(!theKeys.isEmpty(), "Cannot have empty keys");

        if (theKeys.size() == 1) {
            return new SolutionTableImpl(new SingleKeySolutionFunnel(theKeys.iterator().next()),
                                         new Supplier<MutableSolutionSequence>() {
                                             public MutableSolutionSequence get() {
                                                 return new HashSetMutableSolutionSequence();
                                             };
                                         },
                                         new Supplier<SolutionKeySink>() {
                                             public SolutionKeySink get() {
                                                 return new SingleKeySink();
                                             };
                                         });
        }

        // The sink supplier captures this array, so each sink made later is sized to the same key
        // count as the funnel.
        final int[] keys = Ints.toArray(theKeys);
        return new SolutionTableImpl(new MultiKeySolutionFunnel(keys),
                                     new Supplier<MutableSolutionSequence>() {
                                         public MutableSolutionSequence get() {
                                             return new HashSetMutableSolutionSequence();
                                         };
                                     },
                                     new Supplier<SolutionKeySink>() {
                                         public SolutionKeySink get() {
                                             return new MultiKeySink(keys.length);
                                         };
                                     });
    }

    /**
     * Same construction as the collection form, with the first key split out so that at least one
     * key is always given; a null or empty rest selects the single-key layout.
     */
    public static MutableSolutionTable createTable(final int theKey, final int... theRestOfTheKeys) {

        if (theRestOfTheKeys == null || theRestOfTheKeys.length == 0) {
            return new SolutionTableImpl(new SingleKeySolutionFunnel(theKey),
                                         new Supplier<MutableSolutionSequence>() {
                                             public MutableSolutionSequence get() {
                                                 return new HashSetMutableSolutionSequence();
                                             };
                                         },
                                         new Supplier<SolutionKeySink>() {
                                             public SolutionKeySink get() {
                                                 return new SingleKeySink();
                                             };
                                         });
        }

        // For example, key 2 with rest {7, 9} becomes {2, 7, 9}, and each sink is built with
        // length 3.
        final int[] keys = Ints.concat(new int[]{theKey}, theRestOfTheKeys);
        return new SolutionTableImpl(new MultiKeySolutionFunnel(keys),
                                     new Supplier<MutableSolutionSequence>() {
                                         public MutableSolutionSequence get() {
                                             return new HashSetMutableSolutionSequence();
                                         };
                                     },
                                     new Supplier<SolutionKeySink>() {
                                         public SolutionKeySink get() {
                                             return new MultiKeySink(keys.length);
                                         };
                                     });
    }

    /**
     * The table containing the backing data, which is a MutableSolutionSequence for each key
     */
    private HashedSolutionGroup[] mTable;

    /**
     * Half the array length, always a power of two (512 at first, then 1024, 2048 after each
     * doubling), so effectiveSize - 1 works as a bit mask. Slots below it are addressed by the
     * first hash, and slots from it upward by the second.
     */
    private int effectiveSize;

    /**
     * Number of solutions held across all groups, not the number of occupied slots.
     */
    private int size;

    /**
     * Feeds a solution's key values into a sink; the same funnel drives both hashers and the key
     * sink in one pass.
     */
    private final Funnel<Solution> mSolutionFunnel;

    private final Supplier<MutableSolutionSequence> mSolutionGroupSuppler;

    /**
     * Gives a fresh key sink for each add or lookup, since each funnel pass fills one.
     */
    private final Supplier<SolutionKeySink> mKeySinkSupplier;

    /**
     * Starts with 1024 slots, half for each hash. The funnel and the key-sink supplier must agree
     * on the key positions, which createTable ensures.
     */
    public SolutionTableImpl(final Funnel<Solution> theSolutionFunnel,
                             final Supplier<MutableSolutionSequence> theSolutionGroupSuppler,
                             final Supplier<SolutionKeySink> theKeySinkSupplier) {
        mTable = new HashedSolutionGroup[1024];
        effectiveSize = mTable.length >> 1;
        size = 0;
        mSolutionFunnel = theSolutionFunnel;
        mSolutionGroupSuppler = theSolutionGroupSuppler;
        mKeySinkSupplier = theKeySinkSupplier;
    }

    /**
     * Mixes the upper bits of h downward so the mask in indexOfHash and indexOfHash2 sees them;
     * without this, only the lowest nine bits of the raw hash would choose among 512 slots.
     */
    static int hash(int h) {
        // Spread the high bits into the low bits used for indexing
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    /**
     * Slot in the lower half: with effectiveSize 512, a spread hash of 1030 gives 1030 & 511 = 6.
     */
    private int indexOfHash(int theHash) {
        return theHash & (effectiveSize - 1);
    }

    /**
     * Slot in the upper half: the same masked value offset by effectiveSize, so 1030 maps to 518.
     * Lower and upper slots never overlap, which lets insert tell from a slot's half which hash
     * placed its group.
     */
    private int indexOfHash2(int theHash) {
        return effectiveSize + (theHash & (effectiveSize - 1));
    }

    @Override
    public void close() {
        // no-op
    }

    /**
     * Adds a solution to its key's group, creating the group if needed, and returns false only
     * when the group already held an equal solution. It funnels once, derives both hashes and the
     * key, then checks the lower slot before the upper one.
     */
    @Override
    public boolean add(final Solution theSoln) {

        Preconditions.checkArgument(theSoln != null, "Cannot add a null solution");

        // Hash1 and Hash2 accumulate the same values and differ only in how they finish, which
        // yields two slot choices for one key.
        Hasher aSimpleHasher = new Hash1();
        Hasher aOtherHasher = new Hash2();
        SolutionKeySink aKeySink = mKeySinkSupplier.get();

        mSolutionFunnel.funnel(theSoln, new ConcatenatedPrimitiveSink(aSimpleHasher, aOtherHasher, aKeySink));

        final int hash1 = aSimpleHasher.hash().asInt();

        final int hash2 = aOtherHasher.hash().asInt();

        int idx1 = indexOfHash(hash(hash1));
        int currIdx = idx1;

        HashedSolutionGroup aGroup = mTable[idx1];

        // The key, not the hashes, decides identity, because the XOR accumulation lets different
        // keys end with equal hashes.
        final SolutionKey aKey = aKeySink.getKey();

        // first check to see if we have a hash collision.

        // check the alternate location
        if (aGroup == null || !aKey.equals(aGroup.getKey())) {
            // The first slot is empty or holds a different key, so the alternate slot in the second
            // half is checked.
            int idx2 = indexOfHash2(hash(hash2));
            HashedSolutionGroup aGroup2 = mTable[idx2];
            // The upper slot is taken when the lower slot belongs to another key, whatever the
            // upper slot holds, or when the lower slot is empty but the upper one already holds
            // this key. If both are empty the lower slot stays chosen, so new keys settle in the
            // lower half first.
            if (aGroup != null || (aGroup2 != null && aKey.equals(aGroup2.getKey()))) {
                aGroup = aGroup2;
                currIdx = idx2;
            }
        }

        if (aGroup == null) { // empty location, we're golden
            MutableSolutionSequence aNewGroup = mSolutionGroupSuppler.get();
            aNewGroup.add(theSoln);

            // The raw hashes are kept with the group so insert can place it again after a growth
            // without funnelling the solution again.
            mTable[currIdx] = new HashedSolutionGroup(hash1, hash2, aKey, aNewGroup);
            size++;
            return true;
        }

        if (aKey.equals(aGroup.getKey())) {
            if (aGroup.add(theSoln)) { // same key, add to the existing group; false if the solution is already present
                size++;
                return true;
            }

            return false;
        }


        // Both candidate slots hold other keys, so the new group goes through insert, which moves
        // groups to make room.
        MutableSolutionSequence aNewGroup = mSolutionGroupSuppler.get();
        aNewGroup.add(theSoln);
        insert(new HashedSolutionGroup(hash1, hash2, aKey, aNewGroup));
        size++;
        return true;
    }

    /**
     * Cuckoo placement puts the group in its lower slot, moves any evicted group to the slot for
     * its other hash in the other half, and repeats, alternating halves. Trace: A evicts B from
     * B's lower slot, B goes to its upper slot and evicts C, and C goes to its lower slot, until
     * some slot is empty.
     */
    private void insert(HashedSolutionGroup theGroup) {
        boolean firstTable = true;
        HashedSolutionGroup b = theGroup;
        // At most effectiveSize moves are tried before the evictions are treated as a cycle that
        // needs more room.
        for (int index = 0; index < effectiveSize; index++) {
            // An evicted group's half shows which hash placed it, so the next placement uses the
            // other hash.
            final int slot = firstTable ? indexOfHash(hash(b.getFirstHash())) : indexOfHash2(hash(b.getSecondHash()));

            HashedSolutionGroup swap = mTable[slot];
            mTable[slot] = b;

            if (swap == null) {
                return;
            }

            b = swap;
            firstTable = !firstTable;
        }

        // After too many moves the array doubles, for example from 1024 to 2048 slots with
        // effectiveSize 1024, and every group is placed again from its stored hashes under the
        // wider mask. The group still left over from the loop is placed last, and placing again
        // may itself double the array once more.
        HashedSolutionGroup[] swap = mTable;
        mTable = new HashedSolutionGroup[mTable.length << 1];
        effectiveSize = mTable.length >> 1;
        for (int i = swap.length; --i >= 0; /* nothing */) {
            HashedSolutionGroup buck = swap[i];
            if (buck != null) {
                insert(buck);
            }
        }
        insert(b);
    }

    /**
     * Returns true only if the solution was in its key's group. The slot is cleared once that
     * group empties, which keeps every occupied slot holding at least one solution for iteration
     * and entries.
     */
    @Override
    public boolean remove(final Solution theSoln) {

        Preconditions.checkArgument(theSoln != null, "Cannot remove a null solution");

        Pair<HashedSolutionGroup, Integer> aResult = groupAndIndexFor(theSoln);

        HashedSolutionGroup aGroup = aResult.first;

        if (aGroup != null && aGroup.remove(theSoln)) {
            size--;
            if (aGroup.isEmpty()) {
                mTable[aResult.second] = null;
            }
            return true;
        }

        return false;
    }

    /**
     * Finds the group for a solution's key and its slot: the lower slot if it holds that key, else
     * the upper slot if it holds it, else (null, -1). The second, SHA-512 hash is only finished
     * when the lower slot misses.
     */
    private Pair<HashedSolutionGroup, Integer> groupAndIndexFor(final Solution theSoln) {

        Hasher aSimpleHasher = new Hash1();
        Hasher aOtherHasher = new Hash2();
        SolutionKeySink aKeySink = mKeySinkSupplier.get();

        mSolutionFunnel.funnel(theSoln, new ConcatenatedPrimitiveSink(aSimpleHasher, aOtherHasher, aKeySink));

        int hash1 = aSimpleHasher.hash().asInt();

        int idx1 = indexOfHash(hash(hash1));
        int currIdx = idx1;

        HashedSolutionGroup aGroup = mTable[idx1];

        if (aGroup == null || !aGroup.getKey().equals(aKeySink.getKey())) {
            int hash2 = aOtherHasher.hash().asInt();
            int idx2 = indexOfHash2(hash(hash2));
            aGroup = mTable[idx2];
            currIdx = idx2;
        }

        if (aGroup != null && aGroup.getKey().equals(aKeySink.getKey())) {
            return Pair.create(aGroup, currIdx);
        }

        return Pair.create(null, -1);
    }

    /**
     * Lists each occupied slot as a key paired with its group. The pairs are gathered into a set
     * first, so their order follows the set rather than the array.
     */
    public Iteration<Pair<SolutionKey, SolutionSequence>, OperatorException> entries() {

        Set<Pair<SolutionKey, SolutionSequence>> aSet = Sets.newHashSetWithExpectedSize(mTable.length);

        for (int i = 0;i < mTable.length; i++) {
            if (mTable[i] != null) {
                HashedSolutionGroup aGroup = mTable[i];
                aSet.add(Pair.create(aGroup.getKey(), (SolutionSequence) aGroup));
            }
        }

        return Iterations.toIteration(aSet.iterator());
    }

    @Override
    public boolean contains(final Solution theSoln) throws OperatorException {

        // Only the group for the solution's key is searched, so the cost depends on that group
        // rather than on the whole table.
        HashedSolutionGroup aGroup = groupAndIndexFor(theSoln).first;

        return aGroup != null && aGroup.contains(theSoln);
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public long size() {
        return size;
    }

    /**
     * Returns the solutions that share this solution's key values, which is its key's group, or an
     * empty iteration when no group holds that key.
     */
    @Override
    public Iteration<Solution, OperatorException> compatibleWith(final Solution theSoln) throws OperatorException {

        final HashedSolutionGroup aGroup = groupAndIndexFor(theSoln).first;

        return aGroup == null ? Iterations.<Solution, OperatorException>emptyIteration() : aGroup.iteration();
    }

    /**
     * Walks the groups in array order. The iterator holds the array present at this call, so an
     * add that later doubles the table replaces the field but not the iterator's array.
     */
    @Override
    public Iteration<Solution, OperatorException> iteration() {
        return new TableIterator(mTable);
    }

    /**
     * Flattens the slot array into one stream of solutions, moving to the next non-null slot each
     * time the current group's iteration runs out.
     */
    static final class TableIterator extends AbstractIteration<Solution, OperatorException> {

        private int mIndex = 0;

        private final SolutionSequence[] mTable;

        private Iteration<Solution, OperatorException> mCurrIterator;

        public TableIterator(final SolutionSequence[] theTable) {
            mTable = theTable;
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            // Relies on every occupied slot holding a non-empty group, so after skipping to a
            // group, next() has a solution to return.
            if (mCurrIterator == null || !mCurrIterator.hasNext()) {
                if (mIndex >= mTable.length) {
                    return endOfData();
                }

                // The array is typed as SolutionSequence, so each entry is cast back to the group
                // type stored in it.
                HashedSolutionGroup aGroup = (HashedSolutionGroup) mTable[mIndex++];

                while (aGroup == null && mIndex < mTable.length) {
                    aGroup = (HashedSolutionGroup) mTable[mIndex++];
                }

                if (aGroup == null) {
                    return endOfData();
                }

                mCurrIterator = aGroup.iteration();
            }

            return mCurrIterator.next();
        }
    }

    /**
     * One slot's entry: the key and both raw hashes alongside the group of solutions for that key,
     * with every sequence operation passed to that group. It is an inner class, so it holds a
     * reference to its table.
     */
    class HashedSolutionGroup implements MutableSolutionSequence {

        private final MutableSolutionSequence mSolutionGroup;

        private final int mHash;

        private final int mSecondHash;

        private final SolutionKey mKey;

        public HashedSolutionGroup(final int theHash,
                                   final int theSecondHash,
                                   final SolutionKey theKey,
                                   final MutableSolutionSequence theSolutionGroup) {
            mHash = theHash;
            mSecondHash = theSecondHash;
            mKey = theKey;
            mSolutionGroup = theSolutionGroup;
        }

        public SolutionKey getKey() {
            return mKey;
        }

        public int getFirstHash() {
            return mHash;
        }

        public int getSecondHash() {
            return mSecondHash;
        }

        @Override
        public void close() throws OperatorException {
            mSolutionGroup.close();
        }

        @Override
        public boolean contains(Solution theSoln) throws OperatorException {
            return mSolutionGroup.contains(theSoln);
        }

        @Override
        public boolean add(Solution theSoln) {
            return mSolutionGroup.add(theSoln);
        }

        @Override
        public boolean remove(Solution theSoln) {
            return mSolutionGroup.remove(theSoln);
        }

        @Override
        public Iteration<Solution, OperatorException> iteration() throws OperatorException {
            return mSolutionGroup.iteration();
        }

        @Override
        public boolean isEmpty() {
            return mSolutionGroup.isEmpty();
        }

        @Override
        public long size() {
            return mSolutionGroup.size();
        }
    }

    /**
     * Accumulates every value fed to it by XOR into one long, so the order of values doesn't
     * matter and equal values cancel: putInt(3) then putInt(5) gives 6, and putInt(5) twice gives
     * 0. Floats and doubles are cast to long first, and booleans count as 1 or 0.
     */
    class SimpleHasher extends AbstractHasher {

        protected long mHashCode = 0;

        @Override
        public Hasher putByte(byte b) {
            mHashCode ^= (long) b;
            return this;
        }

        @Override
        public Hasher putBytes(byte[] theBytes, int theOffset, int theLength) {
            for (int i = 0; i < theLength; i++) {
                mHashCode ^= (long) theBytes[theOffset + i];
            }

            return this;
        }

        @Override
        public Hasher putShort(short theShort) {
            mHashCode ^= (long) theShort;
            return this;
        }

        @Override
        public Hasher putInt(int theInt) {
            mHashCode ^= (long) theInt;
            return this;
        }

        @Override
        public Hasher putLong(long theLong) {
            mHashCode ^= theLong;
            return this;
        }

        @Override
        public Hasher putFloat(float theFloat) {
            mHashCode ^= (long) theFloat;
            return this;
        }

        @Override
        public Hasher putDouble(double theDouble) {
            mHashCode ^= (long) theDouble;
            return this;
        }

        @Override
        public Hasher putBoolean(boolean theBoolean) {
            mHashCode ^= theBoolean ? 1 : 0;
            return this;
        }

        @Override
        public Hasher putChar(char theChar) {
            mHashCode ^= (long) theChar;
            return this;
        }

        /**
         * Gives the raw accumulated value; the subclasses below replace this to spread it.
         */
        @Override
        public HashCode hash() {
            return HashCode.fromLong(mHashCode);
        }
    }

    /**
     * Finishes by hashing the accumulated long with Guava's goodFastHash(64); add and lookup take
     * asInt of the result for the lower-half slot.
     */
    class Hash1 extends SimpleHasher {

        public HashCode hash() {
            return Hashing.goodFastHash(64).hashLong(mHashCode);
        }
    }

    /**
     * Finishes the same accumulated long with SHA-512 instead, giving the upper-half slot. It
     * extends Hash1 only to reuse the accumulation, since its hash() replaces Hash1's.
     */
    class Hash2 extends Hash1 {

        public HashCode hash() {
            return Hashing.sha512().hashLong(mHashCode);
        }

    }
}
