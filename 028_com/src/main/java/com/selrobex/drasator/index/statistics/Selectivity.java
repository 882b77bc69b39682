/*
 * Holds a selectivity estimate with its rank and accuracy, and orders estimates first by rank,
 * then by numeric value.
 */
package com.selrobex.drasator.index.statistics;

import com.google.common.primitives.Doubles;

import java.util.Objects;

public final class Selectivity implements Comparable<Selectivity> {

    /**
     * Declaration order sets the ordinals that compareTo uses, so reordering these constants
     * changes every comparison.
     */
    enum Rank {
        Star,
        Chain,
        FunctionalChain,
        Other,
        ServiceService
    }

    final double mSelectivity;
    final Rank mRank;
    final Accuracy mAccuracy;

    Selectivity(double theSelectivity, Rank theRank, Accuracy theAccuracy) {
        mSelectivity = theSelectivity;
        mRank = theRank;
        mAccuracy = theAccuracy;
    }


    @Override
    public int compareTo(Selectivity other) {
        // Rank dominates and accuracy is ignored, e.g. (0.9, Chain) sorts before (0.1, Other).
        int cmpRank = mRank.compareTo(other.mRank);
        return cmpRank != 0 ? cmpRank : Doubles.compare(mSelectivity, other.mSelectivity);
    }


    public double value() {
        return mSelectivity;
    }

    public Accuracy accuracy() {
        return mAccuracy;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mRank, mSelectivity);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is identity, so two instances with the same rank and value differ even though
        // their hashes match.
        return obj == this;
    }

    @Override
    public String toString() {
        return "(" + mSelectivity + ", " + mRank + ", " + mAccuracy + ")";
    }
}
