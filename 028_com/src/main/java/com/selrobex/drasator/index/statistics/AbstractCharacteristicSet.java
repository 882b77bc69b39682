package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.selrobex.drasator.index.disk.btree.TrieObject;

/**
 * A {@link com.selrobex.drasator.index.statistics.CharacteristicSet} implementation.
 */
public abstract class AbstractCharacteristicSet implements CharacteristicSet, TrieObject {

	/**
	 * The number of distinct individuals
	 */
	private long mDistinctIndividuals = 0;

	/**
	 * The signature of the set.
	 */
	private final Signature mSignature;

	/**
	 * The map of properties within the set
	 */
	private final LongLongMap mPropCounters;

	/**
	 * Create a new {@link AbstractCharacteristicSet}
	 *
	 * @param thePropMap    the properties in this set
	 * @param theDistinct   the number of distinct subjects that belong to this set
	 */
	AbstractCharacteristicSet(final LongLongMap thePropMap, final long theDistinct) {
		// The map is kept by reference, not copied, so later count updates also change the
		// caller's map. The signature is fixed here from the keys present at construction.
		mSignature = new Signature(thePropMap.keys().toArray());
		mPropCounters = thePropMap;
		mDistinctIndividuals = theDistinct;
	}

	/**
	 * Return an array of primitives representing the key of this object, taken from its signature.
	 *
	 * @return an array of sortable primitives
	 */
	@Override
	public long[] getKey() {
		return mSignature.getKeys();
	}

	/**
	 * Return a Signature corresponding to the properties of this set.
	 *
	 * @return a {@link com.selrobex.drasator.index.statistics.Signature}
	 */
	public Signature getSignature() {
		return mSignature;
	}

	void incrementSubjectCount() {
		mDistinctIndividuals++;
	}

	void addPropertyCounts(final LongLongMap thePropCounts) {

		for (final LongLongCursor aCursor : thePropCounts) {
			// Only properties already in this set are summed. Others are dropped, so the signature
			// stays consistent with the map's keys.
			if (mPropCounters.containsKey(aCursor.key)) {
				final int aIndexFound = mPropCounters.indexOf(aCursor.key);
				mPropCounters.indexReplace(aIndexFound, mPropCounters.indexGet(aIndexFound) + aCursor.value);
			}
		}
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AbstractCharacteristicSet that = (AbstractCharacteristicSet) o;

		// Equality and hash use only the signature. Two sets with the same properties but
		// different counts compare equal.
		return !(mSignature != null ? !mSignature.equals(that.mSignature) : that.mSignature != null);
	}

	/**
	 * The ID is the signature hash, so equal signatures share an ID.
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

	LongLongMap getPropertyMap() {
		return mPropCounters;
	}

	@Override
	public Signature signature() {
		return mSignature;
	}

	@Override
	public long distinctSubjects() {
		return mDistinctIndividuals;
	}

	@Override
	public long statements() {
		long aStatements = 0;
		for (final LongLongCursor aCursor : mPropCounters) {
			aStatements += aCursor.value;
		}
		return aStatements;
	}

	@Override
	public long propertyCount(final long theProperty) {
		// A property not in the set yields the map's default value, 0.
		return mPropCounters.get(theProperty);
	}

	/**
	 * Mutates and returns this set rather than building a new one.
	 */
	public AbstractCharacteristicSet add(AbstractCharacteristicSet theCs) {

		mDistinctIndividuals += theCs.mDistinctIndividuals;
		addPropertyCounts(theCs.getPropertyMap());

		return this;
	}
}
