/*
 * Represents a pattern over statements: subject, predicate, object and context, any of which may
 * be null to mean any value. Patterns come from the static factories or the Builder and do not
 * change once built. They are applied through test, so they can filter a stream or be passed where
 * a Statement is expected. Equality and hashing cover all four parts, nulls included, so patterns
 * work as map keys.
 */
package com.drasator.stark;

import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * A statement whose parts may be unbound (null); it matches the statements that have the bound parts. It is a
 * {@link Predicate} of statements, e.g. {@code stream.filter(StatementPattern.s(aSubject))}.
 */
public final class StatementPattern implements Statement, Predicate<Statement> {

    /**
     * Null means unbound; the same holds for the three fields below.
     */
    private final Resource mSubject;

    private final IRI mPredicate;

    private final Value mObject;

    private final Resource mContext;

    private StatementPattern(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource theContext) {
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
        mContext = theContext;
    }

    /**
     * Accepts any mix of nulls and checks nothing, so four nulls give a pattern that matches every
     * statement.
     */
    public static StatementPattern of(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource theContext) {
        return new StatementPattern(theSubject, thePredicate, theObject, theContext);
    }

    /**
     * Shorthands that leave the other parts unbound, context included, so they match in any graph.
     */
    public static StatementPattern s(final Resource theSubject) {
        return of(theSubject, null, null, null);
    }

    public static StatementPattern sp(final Resource theSubject, final IRI thePredicate) {
        return of(theSubject, thePredicate, null, null);
    }

    public static StatementPattern po(final IRI thePredicate, final Value theObject) {
        return of(null, thePredicate, theObject, null);
    }

    public static StatementPattern p(final IRI thePredicate) {
        return of(null, thePredicate, null, null);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The subject, or null if unbound.
     */
    @Override
    public Resource subject() {
        return mSubject;
    }

    @Override
    public IRI predicate() {
        return mPredicate;
    }

    @Override
    public Value object() {
        return mObject;
    }

    /**
     * Null when unbound, so the inherited hasContext returns false for such a pattern instead of
     * failing.
     */
    @Override
    public Resource context() {
        return mContext;
    }

    /**
     * Whether the statement has every part this pattern binds.
     */
    @Override
    public boolean test(@Nonnull final Statement theStmt) {
        // Each bound part must equal the statement's part. With sp(alice, knows), the statement
        // alice knows bob passes in any graph, while alice age 30 fails on the predicate.
        return (mSubject == null || mSubject.equals(theStmt.subject()))
               && (mPredicate == null || mPredicate.equals(theStmt.predicate()))
               && (mObject == null || mObject.equals(theStmt.object()))
               && (mContext == null || mContext.equals(theStmt.context()));
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        // Only another pattern can be equal; a statement with the same four parts is not.
        if (!(theObj instanceof StatementPattern)) {
            return false;
        }
        final StatementPattern aOther = (StatementPattern) theObj;
        return Objects.equals(mSubject, aOther.mSubject) && Objects.equals(mPredicate, aOther.mPredicate)
               && Objects.equals(mObject, aOther.mObject) && Objects.equals(mContext, aOther.mContext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSubject, mPredicate, mObject, mContext);
    }

    @Override
    public String toString() {
        // Unbound parts print as "null", so a pattern with only a subject ends in ", null, null,
        // null)".
        return "(" + mSubject + ", " + mPredicate + ", " + mObject + ", " + mContext + ")";
    }

    /**
     * Builds a pattern; the parts not set stay unbound.
     */
    public static final class Builder {

        /**
         * All four fields start null. build copies the current values into a new pattern, so one
         * builder can go on producing patterns as its setters change.
         */
        private Resource mS;

        private IRI mP;

        private Value mO;

        private Resource mC;

        public Builder subject(final Resource theS) {
            mS = theS;
            return this;
        }

        public Builder predicate(final IRI theP) {
            mP = theP;
            return this;
        }

        public Builder object(final Value theO) {
            mO = theO;
            return this;
        }

        public Builder context(final Resource theC) {
            mC = theC;
            return this;
        }

        public StatementPattern build() {
            return new StatementPattern(mS, mP, mO, mC);
        }
    }
}
