/*
 * Holds a set of integer sort keys plus one representative key that describes how a plan node's
 * output is ordered. Negative keys have special meanings: -1 is unsorted, -2 is expression sort
 * and -3 is not initialized. The by factories build types from keys and the intersect methods
 * narrow them. Equality and hashing depend only on the key set. UNSORTED is compared by reference
 * in several places, so copy returns that same instance.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

//TODO If we ever reuse sort types as sort conditions in queries CBD,
// we must also encompass the sort order
public final class SortType implements Copyable<SortType> {
    public static final int UNSORTED_KEY = -1;
    public static final int NOT_INITIALIZED_KEY = -3;

    public static final SortType UNSORTED = new SortType(UNSORTED_KEY);

    public static final SortType EXPRESSION = new SortType(-2);

    public static final SortType NOT_INITIALIZED = new SortType(NOT_INITIALIZED_KEY);

    private final ImmutableSet<Integer> mSortKeys;

    /**
     * Representative key that getSingleSortKey returns; isSimpleSorted tests it for a real key,
     * zero or above.
     */
    private final int mSingleSortKey;

    private SortType(final int theSortKey) {
        mSortKeys = ImmutableSet.of(theSortKey);
        mSingleSortKey = theSortKey;
    }

    private SortType(final ImmutableSet<Integer> theSortKeys, int theKey) {
        assert theKey != UNSORTED_KEY;
        assert theSortKeys.contains(theKey);
        mSortKeys = theSortKeys;
        mSingleSortKey = theKey;
    }

    public ImmutableSet<Integer> getSortKeys() {
        return mSortKeys;
    }

    public boolean isFixed() {
        // True for any single key other than -3, including the lone -1 of UNSORTED.
        return mSortKeys.size() == 1 && !mSortKeys.contains(NOT_INITIALIZED_KEY);
    }

    public boolean isSorted() {
        return isSimpleSorted() || isExpressionSort();
    }

    public boolean isSimpleSorted() {
        return mSingleSortKey >= 0;
    }

    public boolean isExpressionSort() {
        return mSortKeys.equals(EXPRESSION.mSortKeys);
    }

    public boolean isCompatible(final SortType theSortType) {
        // True when the two types share a key other than -1; for example {3,7} and {7} are
        // compatible.
        return this != UNSORTED && theSortType != UNSORTED && theSortType != null && isCompatible(theSortType.getSortKeys());
    }

    public boolean isCompatible(final int theSortKey) {
        return this != UNSORTED && theSortKey != UNSORTED_KEY && mSortKeys.contains(theSortKey);
    }

    public boolean isCompatible(final Collection<Integer> theSortKeys) {
        if (this == UNSORTED) {
            return false;
        }
        for (int aKey : theSortKeys) {
            if (aKey != UNSORTED_KEY && mSortKeys.contains(aKey)) {
                return true;
            }
        }
        return false;
    }

    public static SortType by(final int theKey) {
         // Every negative key, including -2, maps to UNSORTED, so this overload never returns
         // EXPRESSION.
         return theKey < 0 ? UNSORTED : new SortType(theKey);
    }

    public static SortType by(final int... theKeys) {
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        int aSomeKey = UNSORTED_KEY;
        // The representative key is the last key that is not -1; by(3, 7) gives keys {3, 7} with
        // single key 7.
        for (int aKey : theKeys) {
            if (aKey != UNSORTED_KEY) {
                aSomeKey = aKey;
            }
            aBuilder.add(aKey);
        }
        return new SortType(aBuilder.build(), aSomeKey);
    }

    public static SortType by(final ImmutableSet<Integer> theSortKeys) {
        assert theSortKeys != null;
        int aSomeKey = UNSORTED_KEY;
        // Unlike the varargs overload, this takes the first key that is not -1 in the set's
        // iteration order, and returns UNSORTED if there is none.
        for (int aKey : theSortKeys) {
            if (aKey != UNSORTED_KEY) {
                aSomeKey = aKey;
                break;
            }
        }
        if (aSomeKey == UNSORTED_KEY) {
            return UNSORTED;
        }
        return new SortType(theSortKeys, aSomeKey);
    }

    public SortType intersect(final Collection<Integer> theSortKeys) {
        // Keeps only this type's keys that also appear in the argument; {3, 7} intersected with
        // [7, 9] gives {7} with single key 7. If this type is unsorted or the argument is empty,
        // or no shared key other than -1 remains, the result is UNSORTED.
        if (isSorted() && !theSortKeys.isEmpty()) {
            final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
            int aSomeKey = UNSORTED_KEY;
            for (int aKey : mSortKeys) {
                if (theSortKeys.contains(aKey)) {
                    aBuilder.add(aKey);
                    if (aKey != UNSORTED_KEY) {
                        aSomeKey = aKey;
                    }
                }
            }
            if (aSomeKey == UNSORTED_KEY) {
                return UNSORTED;
            }
            return new SortType(aBuilder.build(), aSomeKey);
        }
        return UNSORTED;
    }

    public SortType intersect(final int theSortKeys) {
        // Returns a single-key type only when this type already contains that key and the key is
        // not -1.
        if (isCompatible(theSortKeys)) {
            return new SortType(theSortKeys);
        }
        return UNSORTED;
    }

    public SortType intersect(final SortType theSortType) {
        return intersect(theSortType.getSortKeys());
    }

    public int getSingleSortKey() {
        return mSingleSortKey;
    }

    @Override
    public boolean equals(final Object theObj) {
        // Ignores the single key, so two types with the same key set but different representatives
        // are equal.
        return theObj instanceof SortType && mSortKeys.equals(((SortType)theObj).getSortKeys());
    }

    @Override
    public int hashCode() {
        return mSortKeys.hashCode();
    }

    @Override
    public SortType copy() {
        // Returns the shared instance so that reference comparisons against UNSORTED still hold
        // for copies.
        if (this == UNSORTED) {
            return UNSORTED;
        }
        return new SortType(mSortKeys, mSingleSortKey);
    }

    @Override
    public String toString() {
        return "SortType" + mSortKeys;
    }
}
