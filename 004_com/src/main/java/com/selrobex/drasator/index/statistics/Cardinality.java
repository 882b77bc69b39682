/*
 * Holds a cardinality estimate paired with an Accuracy grade; the one-argument factory grades it
 * ACCURATE. UNKNOWN is one shared NaN instance, and isKnown compares by identity, so any other
 * Cardinality built from NaN still reports itself as known.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Numbers;

public class Cardinality {

	public static Cardinality UNKNOWN = of(Double.NaN);

	private final double mEstimation;

	private final Accuracy mAccuracy;

	private Cardinality(double theEst, Accuracy theAccuracy) {
		mEstimation = theEst;
		mAccuracy = theAccuracy;
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}

	public double value() {
		return mEstimation;
	}

	public Accuracy accuracy() {
		return mAccuracy;
	}

	public static Cardinality of(double theEstimation) {
		return new Cardinality(theEstimation, Accuracy.ACCURATE);
	}

	public static Cardinality of(double theEstimation, Accuracy theInaccuracy) {
		return new Cardinality(theEstimation, theInaccuracy);
	}

	@Override
    public String toString() {
		return Numbers.readable(mEstimation) + "[" + mAccuracy + "]";
    }
}
