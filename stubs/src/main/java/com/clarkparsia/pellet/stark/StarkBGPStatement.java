// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.stark.StarkBGPStatement
package com.clarkparsia.pellet.stark;

import java.util.Objects;

/**
 * A triple pattern of a basic graph pattern over Stark values.
 */
public final class StarkBGPStatement {

    private final StarkBGPNode mSubject;

    private final StarkBGPNode mPredicate;

    private final StarkBGPNode mObject;

    public StarkBGPStatement(final StarkBGPNode theSubject, final StarkBGPNode thePredicate, final StarkBGPNode theObject) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
    }

    public StarkBGPNode getSubject() {
        return mSubject;
    }

    public StarkBGPNode getPredicate() {
        return mPredicate;
    }

    public StarkBGPNode getObject() {
        return mObject;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSubject, mPredicate, mObject);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (!(theObject instanceof StarkBGPStatement)) {
            return false;
        }
        final StarkBGPStatement aStatement = (StarkBGPStatement) theObject;
        return mSubject.equals(aStatement.mSubject) && mPredicate.equals(aStatement.mPredicate) && mObject.equals(aStatement.mObject);
    }

    @Override
    public String toString() {
        return mSubject + " " + mPredicate + " " + mObject + " .";
    }
}
