package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.cursors.LongCursor;

import java.util.Iterator;

/**
 * This is the bare-bones implementation of the characteristic sets. The abstract class implements the set logic only.
 * The subclasses are left with providing low-level data access.
 */
public abstract class AbstractCharacteristicSet implements Comparable<AbstractCharacteristicSet> {

	/** Minimal number of different objects with desirable property and multiplicity. */
	public static final int MIN_OBJECT_COUNT = 10;

	/** Number of different subjects matching the characteristic set. */
	private long mDistinctIndividuals = 0l;

	/**
	 * Equality, hashing, ordering and the ID use only this signature; subject and property counts
	 * take no part in them.
	 */
	private final Signature mSignature;

	/**
	 * Property -> occurrence count; null in the empty set, whose overrides never read it.
	 */
	private final LongIntOpenHashMap mPropCounters;

	/**
	 * Creates empty set without the property list. Because these characteristic sets have empty property sets there is
	 * no need to remember the property map.
	 */
	private AbstractCharacteristicSet(long[] theProperties) {
		mSignature = new Signature(theProperties, true);
		mPropCounters = null;
		mDistinctIndividuals = 0l;
	}

	/**
	 * Creates new characteristic set from map of property -> count.
	 */
	public AbstractCharacteristicSet(LongIntOpenHashMap thePropMap, long theDistinct) {
		// The caller's map is kept, not copied, so later count updates on this set also show in
		// that map.
		mSignature = new Signature(thePropMap.keys().toArray());
		mPropCounters = thePropMap;
		mDistinctIndividuals = theDistinct;
	}

	public Signature getSignature() {
		return mSignature;
	}

	/** Increments the number of distinct subjects matching this characteristic set. */
	void incrementSubjectCount() {
		mDistinctIndividuals++;
	}

	/**
	 * Adds the counts of properties this set already has; properties found only in the argument
	 * are dropped. Walks the HPPC backing arrays and uses the allocated flags to skip free slots.
	 */
	protected void addPropertyCounts(final LongIntOpenHashMap thePropCounts) {
		final long[] keys = thePropCounts.keys;
		final int[] values = thePropCounts.values;
		final boolean[] states = thePropCounts.allocated;

		for (int i = 0; i < states.length; i++) {
			// skip fields without an entry
			if (!states[i]) {
				continue;
			}
			if (mPropCounters.containsKey(keys[i])) {
				// lget and lset act on the slot found by the containsKey just above, so no other
				// call on mPropCounters may come between them.
				mPropCounters.lset(mPropCounters.lget() + values[i]);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AbstractCharacteristicSet that = (AbstractCharacteristicSet) o;

		return mSignature != null ? mSignature.equals(that.mSignature) : that.mSignature == null;

	}

	/**
	 * Two sets with equal signatures always get the same ID.
	 */
	public int getID() {
		return hashCode();
	}

	@Override
	public int hashCode() {
		return mSignature.hashCode();
	}

	@Override
	public String toString() {
		return "#" + mDistinctIndividuals + ": " + mSignature.toString();
	}

	/**
	 * The characteristic sets are ordered by their signature.
	 */
	@Override
    public int compareTo(AbstractCharacteristicSet theCharacteristicSet) {
		return mSignature.compareTo(theCharacteristicSet.getSignature());
    }

    // INFORMATION


    public LongIntOpenHashMap getPropertyMap() {
    	return mPropCounters;
	}

	public long getDistinct() {
		return mDistinctIndividuals;
	}

	public int getPropertyCount(long theProp) {
		return mPropCounters.get(theProp);
	}

	/**
	 * Compares property keys only, ignoring counts. Every key of this set must occur in the other
	 * set.
	 */
	public boolean isSubsetOf(AbstractCharacteristicSet theSet) {
		Iterator<LongCursor> aIter = mPropCounters.keys().iterator();
		while (aIter.hasNext()) {
			if (theSet.mPropCounters == null || !theSet.mPropCounters.containsKey(aIter.next().value)) {
				return false;
			}
		}

		return true;
	}

	// UPDATES
	/**
	 * Add the distinct subject count and the property counts of the given set to the current object. Only the counts of
	 * properties already present in this set are added.
	 */
	public AbstractCharacteristicSet add(AbstractCharacteristicSet theCs) {
		// The subject count always grows by the other set's count; property counts grow only for
		// shared properties.
		mDistinctIndividuals += theCs.mDistinctIndividuals;
		if (theCs.getPropertyMap() != null) {
			this.addPropertyCounts(theCs.getPropertyMap());
		}
		return this;
	}

	/** Factory for the empty characteristic set. */
	public static AbstractCharacteristicSet empty(long[] theProperties) {
		return new EmptyCharacteristicSet(theProperties);
	}

	/**
	 * This is empty characteristic set. It does not store any information about properties.
	 */
	private static class EmptyCharacteristicSet extends AbstractCharacteristicSet {

		/**
		 * The empty set ignores all updates, reports zero counts, is a subset of any set, and add
		 * returns it unchanged.
		 */
		public EmptyCharacteristicSet(long[] theProperties) {
			super(theProperties);
		}

		@Override
		void incrementSubjectCount() {
			; // simply do nothing
		}

		@Override
		protected void addPropertyCounts(LongIntOpenHashMap thePropCounts) {
			; // do nothing here as well
		}

		@Override
		public int getObjectCount(long theObj) {
			return 0;
		}

		@Override
		public int getPropertyCount(long theProp) {
			return 0;
		}

		@Override
		public boolean isSubsetOf(AbstractCharacteristicSet theSet) {
			return true;
		}

		@Override
		public AbstractCharacteristicSet add(AbstractCharacteristicSet theCs) {
			return this;
		}

		@Override
		public int incrementObjectCount(long theObj) {
			return 0;
		}

		@Override
		protected void setObjectCounts(LongIntOpenHashMap theCounts) {
			; // do nothing
		}

	}

	public abstract int getObjectCount(long theObj);

	public abstract int incrementObjectCount(long theObj);

	protected abstract void setObjectCounts(LongIntOpenHashMap theCounts);
}
