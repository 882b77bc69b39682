package com.selrobex.drasator.index.statistics;

import java.util.Comparator;

/**
 * Orders characteristic sets by their cardinality, the number of distinct subjects in them, smallest first. Sets
 * of the same cardinality are ordered by their signatures, so that only equal sets compare as equal.
 */
class CharSetCardinalityComparator implements Comparator<AbstractCharacteristicSet> {

	@Override
	public int compare(final AbstractCharacteristicSet theFirst, final AbstractCharacteristicSet theSecond) {
		final int aComp = Long.compare(theFirst.distinctSubjects(), theSecond.distinctSubjects());
		return aComp != 0
		       ? aComp
		       : theFirst.signature().compareTo(theSecond.signature());
	}
}
