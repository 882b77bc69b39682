/*
 * Pairs an estimated row count with an Accuracy level. NaN stands for an unknown estimate, and
 * isKnown tests for it. Estimates that are not verified are raised to at least 1.
 */
package com.selrobex.drasator.index.statistics;

import static com.selrobex.common.base.Numbers.readable;
import static com.selrobex.drasator.index.statistics.Accuracy.ACCURATE;
import static com.selrobex.drasator.index.statistics.Accuracy.PROBABLY_OFF;
import static com.selrobex.drasator.index.statistics.Accuracy.VERIFIED;
import static java.lang.String.format;

public class Cardinality {

    public static Cardinality UNKNOWN = new Cardinality(Double.NaN, PROBABLY_OFF);

    private final double mEstimation;
    private final Accuracy mAccuracy;

    private Cardinality(final double theEst, final Accuracy theAccuracy) {
        mEstimation = theEst;
        mAccuracy = theAccuracy;
    }

    public boolean isKnown() {
        return !Double.isNaN(mEstimation);
    }

    public double value() {
        return mEstimation;
    }

    public Accuracy accuracy() {
        return mAccuracy;
    }

    public static Cardinality of(final double theEstimation) {
        // Raises estimates below 1 to 1; for example, of(0.3) gives 1.0 at ACCURATE. verified
        // skips this minimum, so verified(0) stays 0.
        return new Cardinality(Math.max(1.0, theEstimation), ACCURATE);
    }

    public static Cardinality verified(final long theEstimation) {
        return new Cardinality(theEstimation, VERIFIED);
    }

    public static Cardinality of(final double theEstimation, final Accuracy theInaccuracy) {
        // Requests at VERIFIED are sent to verified, truncating the fraction. For example, of(2.9,
        // VERIFIED) gives 2, and of(0.5, VERIFIED) gives 0, bypassing the minimum of 1.
        return (theInaccuracy == VERIFIED)
               ? verified((long) theEstimation)
               : new Cardinality(Math.max(1.0, theEstimation), theInaccuracy);
    }

    @Override
    public String toString() {
        // Prints UNKNOWN for NaN; otherwise prints the estimate truncated to a long and formatted
        // by readable. The accuracy level follows in brackets.
        return format("%s[%s]", Double.isNaN(mEstimation) ? "UNKNOWN" : readable((long) mEstimation), mAccuracy);
    }
}
