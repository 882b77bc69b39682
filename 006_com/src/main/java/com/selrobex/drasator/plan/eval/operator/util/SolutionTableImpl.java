/*
 * Groups solutions by the values in chosen key columns inside a two-half cuckoo table. One funnel
 * pass feeds the key columns to two hashers and a key sink. The first hash picks a lower-half
 * slot, the second an upper-half slot, and the sink builds the SolutionKey that names the group.
 * add, remove, contains and compatibleWith locate a group by checking at most those two slots and
 * confirming the key with equals. When an eviction chain runs too long, the table doubles and
 * reinserts every group.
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
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Set;

/**
 * <p>A mutable table of solutions, grouped by the hashes of their key values and stored in a cuckoo hash table.</p>
 * 
 * <p>You should not mutate solutions in this table (otherwise you won't find them again)</p>
 * 
 */
public final class SolutionTableImpl implements MutableSolutionTable {

    /**
     * <p>Creates a new solution table with the specified keys.</p>
     * 
     * @param theKeys the keys on which to partition
     * @return the new table
     */
    public static MutableSolutionTable createTable(final Collection<Integer> theKeys) {
        // An empty key collection is rejected. One key gets the single-column funnel and a
        // SingleKeySink; more keys get the multi-column funnel and a MultiKeySink sized to the key
        // count.
        Preconditions.checkArgument(!theKeys.isEmpty(), "Cannot have empty keys");

        if (theKeys.size() == 1) {
            return new SolutionTableImpl(new SingleKeySolutionFunnel(theKeys.iterator().next()),
                                         new Supplier<MutableSolutionSequence>() {
                                             @Override
                                             public MutableSolutionSequence get() {
                                                 return new HashSetMutableSolutionSequence();
                                             }
                                         },
                                         new Supplier<SolutionKeySink>() {
                                             @Override
                                             public SolutionKeySink get() {
                                                 return new SingleKeySink();
                                             }
                                         });
        }
        else {
            // The array follows the collection's iteration order, which fixes the column order fed
            // to the hashers and the key sink.
            final int[] keys = Ints.toArray(theKeys);
            return new SolutionTableImpl(new MultiKeySolutionFunnel(keys),
                                         new Supplier<MutableSolutionSequence>() {
                                             @Override
                                             public MutableSolutionSequence get() {
                                                 return new HashSetMutableSolutionSequence();
                                             }
                                         },
                                         new Supplier<SolutionKeySink>() {
                                               @Override
                                               public SolutionKeySink get() {
                                                   return new MultiKeySink(keys.length);
                                               }
                                         });
        }
    }

    /**
     * <p>The same as {@link #createTable(Collection)} but with keys as an array.</p>
     * 
     * @param theKey the first key
     * @param theRestOfTheKeys the rest of the keys
     * @return the new table
     */
    public static MutableSolutionTable createTable(final int theKey, final int... theRestOfTheKeys) {
        // A null or empty varargs array takes the single-key path. Otherwise the first key is
        // prepended, so createTable(2, 5, 9) partitions on columns {2, 5, 9}.
        if (theRestOfTheKeys == null || theRestOfTheKeys.length == 0) {
            return new SolutionTableImpl(new SingleKeySolutionFunnel(theKey),
                                         new Supplier<MutableSolutionSequence>() {
                                             @Override
                                             public MutableSolutionSequence get() {
                                                 return new HashSetMutableSolutionSequence();
                                             }
                                         },
                                         new Supplier<SolutionKeySink>() {
                                              @Override
                                              public SolutionKeySink get() {
                                                  return new SingleKeySink();
                                              }
                                         });
        }
        else {
            final int[] keys = Ints.concat(new int[] {theKey}, theRestOfTheKeys);

            return new SolutionTableImpl(new MultiKeySolutionFunnel(keys),
                                         new Supplier<MutableSolutionSequence>() {
                                             @Override
                                             public MutableSolutionSequence get() {
                                                 return new HashSetMutableSolutionSequence();
                                             }
                                         },
                                         new Supplier<SolutionKeySink>() {
                                               @Override
                                               public SolutionKeySink get() {
                                                   return new MultiKeySink(keys.length);
                                               }
                                         });
        }
    }

    /**
     * Chooses which solution columns reach the hashers and the key sink; adds and lookups all use
     * this same funnel.
     */
    private final Funnel<Solution> mSolutionFunnel;

    /**
     * Stores the buckets of both halves of the table
     */
    private HashedSolutionGroup[] mTable;

    /**
     * Size of each half of the table
     */
    private int effectiveSize;

    /**
     * Number of elements
     */
    private int size;

    /**
     * Called once per new group, so every group owns its own sequence of solutions.
     */
    private final Supplier<MutableSolutionSequence> mSolutionGroupSuppler;

    /**
     * Called on every add and every lookup, because each sink collects the key of the one solution
     * funnelled into it.
     */
    private final Supplier<SolutionKeySink> mKeySinkSupplier;

    public SolutionTableImpl(final Funnel<Solution> theSolutionFunnel,
                             final Supplier<MutableSolutionSequence> theSolutionGroupSuppler,
                             final Supplier<SolutionKeySink> theKeySinkSupplier) {
        //Bindings are stored in a table
        mTable = new HashedSolutionGroup[1024];
        // Starting at 1024 slots, the lower half is 0 to 511 and the upper half is 512 to 1023.
        // The length only ever doubles, so effectiveSize stays a power of two and masking with
        // effectiveSize - 1 lands inside a half.
        effectiveSize = mTable.length >> 1;
        // Empty set
        size = 0;
        mSolutionFunnel = theSolutionFunnel;
        mSolutionGroupSuppler = theSolutionGroupSuppler;
        mKeySinkSupplier = theKeySinkSupplier;
    }

    /**
     * Mixes high bits into the low bits with shifted XORs, because the index functions keep only
     * the low bits. Without it, hashes differing only in high bits would share a slot.
     */
    static int hash(int h) {
        h ^= h >>> 20 ^ h >>> 12;
        return h ^ h >>> 7 ^ h >>> 4;
    }

    /**
     * With effectiveSize 512, a mixed hash of 1000 gives 1000 & 511 = 488.
     */
    private int indexOfHash(final int theHash) {
        return theHash & (effectiveSize - 1);
    }

    /**
     * Applies the same mask, offset into the upper half, so 1000 gives 512 + 488 = 1000.
     */
    private int indexOfHash2(final int theHash) {
        return effectiveSize + (theHash & (effectiveSize-1));
    }

    @Override
    public void close() {
        //no-op
    }
    
    /**
     * Returns true when the solution was not yet stored. size counts solutions rather than groups,
     * so a new solution under an existing key still adds one.
     */
    public boolean add(final Solution theSoln) {
        Preconditions.checkArgument(theSoln != null, "Cannot add a null solution");

        // A fresh pair of hashers and a fresh key sink are made per call. All three go to the
        // funnel together and are read once it returns.
        Hasher h1 = new Hash1();
        Hasher h2 = new Hash2();
        SolutionKeySink aKeySink = mKeySinkSupplier.get();

        mSolutionFunnel.funnel(theSoln, new ConcatenatedPrimitiveSink<>(h1, h2, aKeySink));

        // Both hashers accumulate the same XOR of the fed values and differ only in how they
        // finish it, which gives the same key two different slot choices.
        int hash1 = h1.hash().asInt();
        int hash2 = h2.hash().asInt();

        int idx1 = indexOfHash(hash(hash1));
        int currIdx = idx1;

        HashedSolutionGroup aGroup = mTable[idx1];

        SolutionKey aKey = aKeySink.getKey();

        // The second-half slot is used when the first slot holds a different key, or when the
        // first slot is empty and the second slot already holds this key.
        int idx2 = indexOfHash2(hash(hash2));
        if (aGroup == null ? mTable[idx2] != null && aKey.equals(mTable[idx2].getKey())
                           : !aKey.equals(aGroup.getKey())) {
            aGroup = mTable[idx2];

            currIdx = idx2;
        }

        // The group is null here only when the chosen slot is empty. Either the first slot was
        // free and the second did not hold this key, or the first held another key and the second
        // was free. The new group goes straight into that slot.
        if (aGroup == null) {
            MutableSolutionSequence aNewGroup = mSolutionGroupSuppler.get();

            aNewGroup.add(theSoln);

            mTable[currIdx] = new HashedSolutionGroup(hash1, hash2, aKey, aNewGroup);
            size++;

            return true;
        }
        else if (aKey.equals(aGroup.getKey())) {
            if (aGroup.add(theSoln)) {
                size++;
                return true;
            }

            return false;
        }
        else {
            // Both candidate slots hold groups for other keys, so cuckoo insertion places the new
            // group and may evict them.
            MutableSolutionSequence aNewGroup = mSolutionGroupSuppler.get();

            aNewGroup.add(theSoln);
            insert(new HashedSolutionGroup(hash1, hash2, aKey, aNewGroup));

            size++;

            return true;
        }
    }

    /**
     * The insertion of a new element.
     * @param theGroup the group.
     */
    private void insert(HashedSolutionGroup theGroup) {
        // Lower-half slots hold groups placed by their first hash and upper-half slots by their
        // second. Each evicted group therefore moves to its slot in the other half, and firstTable
        // flips with every displacement.
        boolean firstTable = true;

        HashedSolutionGroup b = theGroup, swap;
        int slot;

        // At most effectiveSize displacements are tried. Running out is treated as a cycle and
        // triggers a grow.
        for (int index = 0; index < effectiveSize; index++) {
            slot = firstTable ? indexOfHash(hash(b.getFirstHash())) : indexOfHash2(hash(b.getSecondHash()));

            swap = mTable[slot];

            mTable[slot] = b;

            if (swap == null) {
                return;
            }

            b = swap;
            firstTable = !firstTable;
        }

        // we've hit some sort of cycle -> rehash
        HashedSolutionGroup[] aOldTable = mTable;
        mTable = new HashedSolutionGroup[mTable.length << 1];
        effectiveSize = mTable.length >> 1;

        // and re-insert
        int i = aOldTable.length;

        while (--i >= 0) {
            HashedSolutionGroup buck = aOldTable[i];
            if (buck != null) {
                insert(buck);
            }
        }

        // insert the new bucket
        insert(b);
    }

    public boolean remove(final Solution theSoln) {
        Preconditions.checkArgument(theSoln != null, "Cannot remove a null solution");

        // A missing group comes back as null with index -1, so the index is used only after the
        // group check passes.
        Pair<HashedSolutionGroup, Integer> aResult = groupAndIndexFor(theSoln);

        HashedSolutionGroup aGroup = aResult.first;

        if (aGroup != null && aGroup.remove(theSoln)) {
            size--;

            // An emptied group frees its slot, so a later add for this key starts a fresh group.
            if (aGroup.isEmpty()) {
                mTable[aResult.second] = null;
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the slot index along with the group so that remove can clear the slot. Each group
     * sits either at its first-hash lower slot or at its second-hash upper slot.
     */
    private Pair<HashedSolutionGroup, Integer> groupAndIndexFor(final Solution theSoln) {
        Hasher h1 = new Hash1();
        Hasher h2 = new Hash2();
        SolutionKeySink aKeySink = mKeySinkSupplier.get();

        mSolutionFunnel.funnel(theSoln, new ConcatenatedPrimitiveSink<>(h1, h2, aKeySink));

        int hash1 = h1.hash().asInt();
        int h1Hash = hash(hash1);

        int idx1 = indexOfHash(h1Hash);
        int currIdx = idx1;

        HashedSolutionGroup aGroup = mTable[idx1];

        // Hash2 is finished only when the first slot misses, which skips the SHA-512 work whenever
        // the lower-half slot already holds this key.
        if (aGroup == null || !aGroup.getKey().equals(aKeySink.getKey())) {
            int hash2 = h2.hash().asInt();
            int h2Hash = hash(hash2);

            int idx2 = indexOfHash2(h2Hash);

            aGroup = mTable[idx2];

            currIdx = idx2;
        }

        // A slot counts as a match only when its key is equal; sharing a slot position is not
        // enough.
        if (aGroup != null && aGroup.getKey().equals(aKeySink.getKey())) {
            return Pair.create(aGroup, currIdx);
        }

        return Pair.create(null, -1);
    }

    public Iteration<Pair<SolutionKey, SolutionSequence>, OperatorException> entries() {
        // Collects a key and group pair for each occupied slot, in hash-set order rather than slot
        // order. The pairs refer to the table's own groups.
        Set<Pair<SolutionKey, SolutionSequence>> aSet = Sets.newHashSetWithExpectedSize(mTable.length);

        for (int i = 0; i < mTable.length; i++) {
            if (mTable[i] != null) {
                HashedSolutionGroup aGroup = mTable[i];

                aSet.add(Pair.create(aGroup.getKey(), (SolutionSequence) aGroup));
            }
        }

        return Iterations.toIteration(aSet.iterator());
    }

    @Override
    public boolean contains(Solution theSoln) throws OperatorException{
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

    @Override
    public Iteration<Solution, OperatorException> compatibleWith(Solution theSoln) throws OperatorException {
        // Yields every stored solution with the same key-column values as theSoln, which need not
        // itself be stored. With no matching group, it gives an empty iteration.
        HashedSolutionGroup aGroup = groupAndIndexFor(theSoln).first;

        return aGroup == null ? Iterations.emptyIteration() : aGroup.iteration();
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        // The iterator keeps the slot array as it is now. A later grow swaps in a new array, so an
        // iterator made earlier keeps reading the old one.
        return new TableIterator(this.mTable);
    }

    static final class TableIterator extends AbstractIteration<Solution, OperatorException> {

        private int mIndex = 0;
        private final SolutionSequence[] mTable;
        private Iteration<Solution, OperatorException> mCurrIterator;

        public TableIterator(final SolutionSequence[] theTable) {
            mTable = theTable;
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            // When there is no current group or it is spent, the scan moves past null slots. For
            // slots [null, G, null], mIndex ends at 2 and G's iteration starts. Reaching the end
            // finds no group and ends the data.
            if ((mCurrIterator == null || !mCurrIterator.hasNext())) {
                if (mIndex >= mTable.length) {
                    return endOfData();
                }

                SolutionSequence aGroup = mTable[mIndex++];

                while (aGroup == null && mIndex < mTable.length) {
                    aGroup = mTable[mIndex++];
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
     * Finishes the XOR with goodFastHash(64), whose seed is chosen per run, so slot positions for
     * the same data can differ between runs.
     */
    class Hash1 extends SimpleHasher {
        @Override
        public HashCode hash() {
            return Hashing.goodFastHash(64).hashLong(mHashCode);
        }
    }

    /**
     * Extends Hash1 only to share its accumulator, and finishes the same long with SHA-512
     * instead.
     */
    class Hash2 extends Hash1 {
        @Override
        public HashCode hash() {
            return Hashing.sha512().hashLong(mHashCode);
        }
    }

    /**
     * Combines every fed primitive into one long by XOR, so order does not matter and equal values
     * cancel. Columns (5, 5) and (7, 7) both leave 0 and map to the same slots. Such groups are
     * still told apart because every slot match is confirmed by key equality.
     */
    class SimpleHasher extends AbstractHasher {
        /* The hash code can be anything but should be easy to compute. */
        protected long mHashCode = 0L;

        @Override
        public Hasher putByte(byte b) {
            mHashCode ^= b;
            return this;
        }

        @Override
        public Hasher putBytes(byte[] theBytes, int theOffset, int theLength) {
            for (int i=0; i<theLength; i++) {
                mHashCode ^= theBytes[theOffset + i];
            }

            return this;
        }

        @Override
        public Hasher putShort(short theShort) {
            mHashCode ^= theShort;
            return this;
        }

        @Override
        public Hasher putInt(int theInt) {
            mHashCode ^= theInt;
            return this;
        }

        @Override
        public Hasher putLong(long theLong) {
            mHashCode ^= theLong;
            return this;
        }

        @Override
        public Hasher putFloat(float theFloat) {
            // Floats and doubles are truncated toward zero first, so 1.5 and 1.9 both contribute
            // 1.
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
            mHashCode ^= theBoolean ? 1 : 0L;
            return this;
        }

        @Override
        public Hasher putChar(char theChar) {
            mHashCode ^= theChar;
            return this;
        }

        @Override
        public HashCode hash() {
            return HashCode.fromLong(mHashCode);
        }
    }

    /**
     * Ties a group's solutions to its key and both raw hashes. The stored hashes let insert and a
     * grow move the group without funnelling its solutions again. Every sequence call passes
     * straight to the wrapped group.
     */
    class HashedSolutionGroup implements MutableSolutionSequence {
        private final MutableSolutionSequence mSolutionGroup;
        private final int mHash;
        private final int mSecondHash;
        private final SolutionKey mKey;

        public HashedSolutionGroup(final int theHash, final int theSecondHash, final SolutionKey theKey, final MutableSolutionSequence theSolutionGroup) {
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
        public boolean contains(final Solution theSoln) throws OperatorException {
            return mSolutionGroup.contains(theSoln);
        }

        @Override
        public boolean add(final Solution theSolution) {
            return mSolutionGroup.add(theSolution);
        }

        @Override
        public boolean remove(final Solution theSolution) {
            return mSolutionGroup.remove(theSolution);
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

}
