/*
 * Ranks how far an estimate can be trusted, using declaration order: a higher ordinal means less
 * accurate, and every helper below compares levels with compareTo.
 */
package com.selrobex.drasator.index.statistics;

/**
 * Accuracy levels, ordered from most to least accurate.
 */
public enum Accuracy {

    VERIFIED,

    ACCURATE,

    MOSTLY_ACCURATE,

    PROBABLY_ACCURATE,

    POSSIBLY_OFF,

    PROBABLY_OFF,

    RANDOM;

    public static Accuracy takeLessAccurate(final Accuracy theFirst, final Accuracy theSecond) {
        // Returns whichever level comes later in the declaration order. For example, ACCURATE and
        // POSSIBLY_OFF give POSSIBLY_OFF. When the two levels are equal, theSecond is returned.
        return theFirst.compareTo(theSecond) > 0 ? theFirst : theSecond;
    }

    public boolean isLessAccurateThan(final Accuracy theOther) {
        return compareTo(theOther) > 0;
    }

    public boolean isAtLeastAsAccurateAs(final Accuracy theOther) {
        return compareTo(theOther) <= 0;
    }

    public boolean isMoreAccurateThan(final Accuracy theOther) {
        return compareTo(theOther) < 0;
    }
}
