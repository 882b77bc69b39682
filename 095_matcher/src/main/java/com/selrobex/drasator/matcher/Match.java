/*
 * Pairs a source term with a target term and a mutable similarity score, and is the generic base
 * for typed matches such as PropertyMatch. Equality and hashing cover all three fields.
 */
package com.selrobex.drasator.matcher;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class Match<T> {
	
	/** source term in the match */
	private final T mSource;
	/** target term in the match */
	private final T mTarget;
	/** inter-class similarity in the match from 0 to 1 */
	private double mMatchScore;

	public Match(T theSource, T theTarget, double theMatchScore) {
		mSource = theSource;
		mTarget = theTarget;
		mMatchScore = theMatchScore;
	}
	
	public double getMatchScore() {
		return mMatchScore;
	}
	
	/**
	 * The score takes part in equals and hashCode, so changing it on a Match held in a hash-based
	 * set or used as a map key leaves it unfindable there.
	 */
	public void setMatchScore(double theMatchScore) {
	    mMatchScore = theMatchScore;
	}
	
	public T getSource() {
		return mSource;
	}

	public T getTarget() {
		return mTarget;
	}

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }
        
        if(!(obj instanceof Match)) {
            return false;
        }
        
        Match aOther = (Match) obj;
        
        // Scores compare exactly with ==, unlike KeyCandidate's tolerant comparison.
        return Objects.equals(mSource, aOther.mSource)
            && Objects.equals(mTarget, aOther.mTarget)
            && mMatchScore == aOther.mMatchScore;
    }
    
    @Override
	public int hashCode() {
		return Objects.hash(mSource, mTarget, mMatchScore);
	}

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("Source", mSource)
            .add("Target", mTarget)
            .add("MatchScore", mMatchScore)
            .toString();
    }
}
