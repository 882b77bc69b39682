// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.sesame.SesameBGPStatement
package com.clarkparsia.pellet.sesame;

import java.util.Objects;

/**
 * A triple pattern of a basic graph pattern.
 */
public final class SesameBGPStatement {

    private final SesameBGPNode mSubject;

    private final SesameBGPNode mPredicate;

    private final SesameBGPNode mObject;

    public SesameBGPStatement(final SesameBGPNode theSubject, final SesameBGPNode thePredicate, final SesameBGPNode theObject) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
    }

    public SesameBGPNode getSubject() {
        return mSubject;
    }

    public SesameBGPNode getPredicate() {
        return mPredicate;
    }

    public SesameBGPNode getObject() {
        return mObject;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSubject, mPredicate, mObject);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (!(theObject instanceof SesameBGPStatement)) {
            return false;
        }
        final SesameBGPStatement aStatement = (SesameBGPStatement) theObject;
        return mSubject.equals(aStatement.mSubject) && mPredicate.equals(aStatement.mPredicate) && mObject.equals(aStatement.mObject);
    }

    @Override
    public String toString() {
        return mSubject + " " + mPredicate + " " + mObject + " .";
    }
}
