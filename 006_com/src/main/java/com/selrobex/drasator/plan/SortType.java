/*
 * Immutable value naming the sort keys that a relation's output is ordered by, held as a set of
 * ints. Two shared instances mark special states: UNSORTED holds -1 and EXPRESSION holds -2. The
 * factories map null, empty or negative-leading input to UNSORTED. The compatibility checks ask
 * whether two key sets share at least one key, and intersect builds a new SortType from the common
 * keys, falling back to the key set {-1} when none remain. Equality and hashing use the key set
 * alone, so any instance holding {-1} equals UNSORTED.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * <p>
 * Represents the result sort order of a relation.
 * </p>
 */

public final class SortType implements Copyable<SortType> {

    public static final SortType UNSORTED = new SortType(-1);

    /**
     * Its keys differ from {-1}, so isSorted() is true for EXPRESSION.
     */
    public static final SortType EXPRESSION = new SortType(-2);

    private final ImmutableSet<Integer> mSortKeys;

    private SortType(int theSortKey) {
        mSortKeys = ImmutableSet.of(theSortKey);
    }

    private SortType(ImmutableSet<Integer> theSortKeys) {
        mSortKeys = theSortKeys;
    }

    public ImmutableSet<Integer> getSortKeys() {
        return mSortKeys;
    }

    public boolean isFixed() {
        // True for exactly one key, which includes the two special instances.
        return mSortKeys.size() == 1;
    }

    public boolean isSorted() {
        // Compares key sets rather than references, so any instance holding {-1}, not just the
        // singleton, counts as unsorted.
        return !mSortKeys.equals(UNSORTED.mSortKeys);
    }

    public boolean isExpressionSort() {
        return mSortKeys.equals(EXPRESSION.mSortKeys);
    }

    public boolean isCompatible(SortType theSortType) {
        // Both sides must be sorted and must share at least one key; for example, {1,2} against
        // {2,3} is compatible through key 2.
        return isSorted() && theSortType != null && theSortType.isSorted() && isCompatible(theSortType.getSortKeys());
    }

    public boolean isCompatible(int theSortKey) {
        // The reference check excludes only the UNSORTED singleton itself; everything else is a
        // plain membership test.
        return this != UNSORTED && mSortKeys.contains(theSortKey);
    }

    public boolean isCompatible(Collection<Integer> theSortKeys) {
        if (this == UNSORTED) {
            return false;
        }
        for (int aKey : theSortKeys) {
            if (mSortKeys.contains(aKey)) {
                return true;
            }
        }
        return false;
    }

    public static SortType by(int theKey) {
        // For example, by(3) gives {3}, while by(-2) gives UNSORTED rather than EXPRESSION.
        return theKey < 0 ? UNSORTED : new SortType(theKey);
    }

    public static SortType by(ImmutableSet<Integer> theSortKeys) {
        // Only the first key in iteration order is checked for a negative value.
        if (theSortKeys == null || theSortKeys.isEmpty() || theSortKeys.iterator().next() < 0) {
            return UNSORTED;
        }
        else {
            return new SortType(theSortKeys);
        }
    }

    /**
     * Null or unsorted input yields UNSORTED. A sorted type that shares no key throws; for
     * example, {1} against [2,3] fails, while {1,2} against [2,3] returns {2}.
     */
    public static SortType intersectIfCompatible(SortType theSortType, Collection<Integer> theSortKeys) {
        if (theSortType != null) {
            if (!theSortType.isSorted()) {
                return UNSORTED;
            }
            else {
                SortType aType = theSortType.intersect(theSortKeys);
                if (!aType.isSorted()) {
                    throw new IllegalArgumentException("The sorting by " + theSortType.getSortKeys()+ " is not legal for this node which can only be sorted by "+theSortKeys);
                }
                return aType;
            }
        }
        else {
            return UNSORTED;
        }
    }

    public SortType intersect(Collection<Integer> theSortKeys) {
        // Works on a mutable copy, because mSortKeys itself cannot be changed.
        Set<Integer> aNewKeys = Sets.newHashSet(mSortKeys);
        aNewKeys.retainAll(theSortKeys);

        if (aNewKeys.isEmpty()) {
            // For example, {1} intersected with [4] leaves nothing and becomes {-1}, a new
            // instance that equals UNSORTED.
            aNewKeys.addAll(UNSORTED.getSortKeys());
        }
        return new SortType(ImmutableSet.copyOf(aNewKeys));
    }

    public SortType intersect(int theSortKeys) {
        // For example, {1,2}.intersect(2) gives {2}, and intersect(5) gives an instance with keys
        // {-1}.
        if (isCompatible(theSortKeys)) {
            return new SortType(theSortKeys);
        }
        else {
            return new SortType(UNSORTED.getSortKeys());
        }
    }

    public SortType intersect(SortType theSortType) {
        return intersect(theSortType.getSortKeys());
    }

    public int getSingleSortKey() {
        // Returns the first key in the set's iteration order, so a multi-key type yields only one
        // of its keys.
        return mSortKeys.isEmpty() ? UNSORTED.getSingleSortKey() : mSortKeys.iterator().next();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SortType && this.mSortKeys.equals(((SortType) obj).getSortKeys());
    }

    @Override
    public int hashCode() {
        return this.mSortKeys.hashCode();
    }

    @Override
    public SortType copy() {
        // The key set is immutable, so the copy shares it instead of duplicating it.
        return new SortType(mSortKeys);
    }

    @Override
    public String toString() {
        return "SortType" + mSortKeys;
    }
}
