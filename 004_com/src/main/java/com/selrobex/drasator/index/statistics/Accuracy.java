package com.selrobex.drasator.index.statistics;

/**
 * An enum of various levels of cardinality estimation accuracy.
 * <p>
 * The order of values in this enum defines the order of preference, from more accurate to less accurate.
 *
 */
public enum Accuracy {

	VERIFIED,     // The result is verified and guaranteed to be accurate
	ACCURATE,     // The estimated cardinality is likely to be exactly equal to the true cardinality
	MOSTLY_ACCURATE,
	PROBABLY_ACCURATE,
	POSSIBLY_OFF,
	PROBABLY_OFF,
	RANDOM;       // The cardinality value is meaningless and can be used only for comparison of similar objects

    /**
     * Return the least accurate of two given values
     *
     * @param theFirst an instance of {@link Accuracy}
     * @param theSecond an instance of {@link Accuracy}
     * @return the less accurate of the given values
     */
    public static Accuracy takeLessAccurate(Accuracy theFirst, Accuracy theSecond) {
        // Enum order runs from most to least accurate, so the larger ordinal wins and ties return
        // theSecond. For example, (ACCURATE, POSSIBLY_OFF) gives POSSIBLY_OFF.
        return theFirst.compareTo(theSecond) > 0 ? theFirst : theSecond;
    }
}
